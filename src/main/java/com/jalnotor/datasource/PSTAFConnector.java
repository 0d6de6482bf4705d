package com.jalnotor.datasource;

/**
 * Connector that ACEQuery hands the PSTDIR and SERVER of a request to.
 */
public class PSTAFConnector extends PSTConnector {
}
