/*
 * Gives the screens a second name for view ids of the generated R.id class. Each constant equals
 * the R.id field of the same name, so both names refer to the same view. If an id is removed from
 * the layouts, its R field disappears and this class stops compiling.
 */
package com.nornenix;

/**
 * The R.id identifiers the screens use under this class's name; each field is the R id of the
 * same name.
 */
public final class IdIds {

  public static final int bankList = R.id.bankList;

  public static final int btn_npsumbit = R.id.btn_npsumbit;

  public static final int buttonConfirm = R.id.buttonConfirm;

  public static final int cardTable2 = R.id.cardTable2;

  public static final int chkAgentConsent = R.id.chkAgentConsent;

  public static final int chkCustomerConsent = R.id.chkCustomerConsent;

  /**
   * The row text view that TextRowAdapter fills. BankAdapter and BankSpinnerAdapter also write
   * each item's text into it, reading R.id.desc directly.
   */
  public static final int desc = R.id.desc;

  public static final int edt_npaccountno = R.id.edt_npaccountno;

  public static final int edt_npifsc = R.id.edt_npifsc;

  public static final int fivehundred = R.id.fivehundred;

  public static final int hundred = R.id.hundred;

  public static final int llbank = R.id.llbank;

  public static final int np_edtbankList = R.id.np_edtbankList;

  public static final int np_etamount = R.id.np_etamount;

  public static final int np_etcreditcardno = R.id.np_etcreditcardno;

  public static final int np_etcredithname = R.id.np_etcredithname;

  public static final int np_etmobno = R.id.np_etmobno;

  public static final int npaepsaddmoney_btn = R.id.npaepsaddmoney_btn;

  public static final int npcreditsubmit_btn = R.id.npcreditsubmit_btn;

  public static final int npet_mobile = R.id.npet_mobile;

  public static final int npet_uid = R.id.npet_uid;

  public static final int npet_walletamount = R.id.npet_walletamount;

  public static final int npet_walletmobile = R.id.npet_walletmobile;

  public static final int npserviceOption = R.id.npserviceOption;

  public static final int rv_bankList = R.id.rv_bankList;

  public static final int sp_trntype = R.id.sp_trntype;

  public static final int thousand = R.id.thousand;

  public static final int txnbank = R.id.txnbank;

  public static final int txt_bankname = R.id.txt_bankname;

  public static final int txt_fivethousand = R.id.txt_fivethousand;

  public static final int txt_threethousand = R.id.txt_threethousand;

  public static final int txt_twothousand = R.id.txt_twothousand;
}
