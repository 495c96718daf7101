package se.pridatra.lp;

/**
 * Options sent with requests.
 */
public class Config {

    /** The details asked for with an item's details; the server sends them all for 0. */
    public static int detailOptions = 0;
}
