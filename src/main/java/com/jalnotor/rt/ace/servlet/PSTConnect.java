package com.jalnotor.rt.ace.servlet;

import com.jalnotor.datasource.PSTConnector;

/**
 * ACEQuery's default connector.
 */
public class PSTConnect extends PSTConnector {
}
