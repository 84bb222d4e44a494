package com.zalrelia.smgp;

/**
 * SMGP fee_type codes: 00 free, 01 every piece, 02 monthly payment, 03 upper limited,
 * 04 request of charge monthly, 05 CR billing.
 */
public final class FeeType
{
  private FeeType() {
  }

  public static String describe(String feeType) {
    if ( "00".equals(feeType) ) return "free";
    if ( "01".equals(feeType) ) return "every piece";
    if ( "02".equals(feeType) ) return "monthly payment";
    if ( "03".equals(feeType) ) return "upper limited";
    if ( "04".equals(feeType) ) return "request of charge monthly";
    if ( "05".equals(feeType) ) return "CR billing";
    return "reserved";
  }

  /**
   * The code of a fee type name: EVERY_PIECE "01", MONTHLY_PAYMENT "02", UPPER_LIMITED "03",
   * CHARGE_BY_ITSELF "05"; FREE_OF_CHARGE, BILLING, a null or an unknown name is free ("00").
   */
  public static String codeOf(String name) {
    if ( "EVERY_PIECE".equalsIgnoreCase(name) ) return "01";
    if ( "MONTHLY_PAYMENT".equalsIgnoreCase(name) ) return "02";
    if ( "UPPER_LIMITED".equalsIgnoreCase(name) ) return "03";
    if ( "CHARGE_BY_ITSELF".equalsIgnoreCase(name) ) return "05";
    return "00";
  }
}
