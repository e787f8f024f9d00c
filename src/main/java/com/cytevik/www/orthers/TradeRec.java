package com.cytevik.www.orthers;

/**
 * One trade record. ActTradeRecord keeps a list of these, but shows its rows from maps.
 */
public class TradeRec {
}
