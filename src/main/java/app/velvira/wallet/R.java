package app.velvira.wallet;

public final class R {
  private R() {}
  public static final class drawable {
    private drawable() {}
    public static int ic_wallet = 2130968576;
  }
  public static final class style {
    private style() {}
    public static int WalletTheme = 2131296261;
  }
  public static final class xml {
    private xml() {}
    public static int data_extraction_rules = 2131427328;
  }
}
