package cn.lansatec;

/**
 * The fields the bank card engine read.
 */
public class BankCardData implements RecognizeResult {
    public String bankName;
    public String cardName;
    public String cardNumber;
    public String cardCategory;
    public String validDate1;
    public String validDate2;
}
