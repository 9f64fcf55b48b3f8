package ir.callerel.device;

public final class R {
  private R() {}

  public static final class drawable {
    public static int ic_ritm_timer = 2131165341;
    public static int ritm_widget_bg = 2131165417;
    public static int ritm_widget_button = 2131165418;

    private drawable() {}
  }

  public static final class id {
    public static int ritm_w_chrono = 2131231099;
    public static int ritm_w_quick = 2131231100;
    public static int ritm_w_root = 2131231101;
    public static int ritm_w_tasks_list = 2131231102;
    public static int ritm_w_tasks_title = 2131231103;
    public static int ritm_w_title = 2131231104;
    public static int ritm_w_toggle = 2131231105;

    private id() {}
  }

  public static final class layout {
    public static int ritm_widget_quick = 2131427436;
    public static int ritm_widget_tasks = 2131427437;
    public static int ritm_widget_timer = 2131427438;

    private layout() {}
  }

  public static final class string {
    public static int ritm_bubble_hint = 2131689643;
    public static int ritm_bubble_on = 2131689644;
    public static int ritm_channel_bubble = 2131689645;
    public static int ritm_channel_remind = 2131689646;
    public static int ritm_channel_timer = 2131689647;
    public static int ritm_w_no_tasks = 2131689648;
    public static int ritm_w_open = 2131689649;
    public static int ritm_w_pause = 2131689650;
    public static int ritm_w_quick = 2131689651;
    public static int ritm_w_quick_desc = 2131689652;
    public static int ritm_w_resume = 2131689653;
    public static int ritm_w_start = 2131689654;
    public static int ritm_w_tasks = 2131689655;
    public static int ritm_w_tasks_desc = 2131689656;
    public static int ritm_w_timer_desc = 2131689657;
    public static int ritm_w_title = 2131689658;

    private string() {}
  }

  public static final class xml {
    public static int ritm_share_paths = 2131886086;
    public static int ritm_widget_quick = 2131886087;
    public static int ritm_widget_tasks = 2131886088;
    public static int ritm_widget_timer = 2131886089;

    private xml() {}
  }
}
