package jp.co.belvotor.eeatsdk;

/**
 * The kind of conversion request that EeatTracker sent last.
 */
public enum ConversionType {
	CPI, CPI_NO_FIRST_REQUEST, CPI_BROWSER_OFF, CPI_FINGERPRINTING, CPA, CPA_BROWSER_OFF
}
