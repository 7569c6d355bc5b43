package com.valnetec.analyse;

/**
 * The game's analytics instance; it records like DefaultAnalyse.
 */
public class GameAnalyse extends DefaultAnalyse {
}
