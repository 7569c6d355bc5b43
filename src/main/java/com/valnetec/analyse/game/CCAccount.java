package com.valnetec.analyse.game;

/**
 * The game account that CCAnalyse2 keeps; it holds nothing yet.
 */
public class CCAccount {
}
