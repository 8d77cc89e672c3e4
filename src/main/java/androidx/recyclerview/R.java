package androidx.recyclerview;

public final class R {
  private R() {}

  public static final class attr {
    public static int fastScrollEnabled = 2130968817;

    public static int fastScrollHorizontalThumbDrawable = 2130968818;

    public static int fastScrollHorizontalTrackDrawable = 2130968819;

    public static int fastScrollVerticalThumbDrawable = 2130968820;

    public static int fastScrollVerticalTrackDrawable = 2130968821;

    public static int layoutManager = 2130968933;

    public static int recyclerViewStyle = 2130969054;

    public static int reverseLayout = 2130969066;

    public static int spanCount = 2130969118;

    public static int stackFromEnd = 2130969124;

    private attr() {}
  }

  public static final class dimen {
    public static int fastscroll_default_thickness = 2131165349;

    public static int fastscroll_margin = 2131165350;

    public static int fastscroll_minimum_range = 2131165351;

    public static int item_touch_helper_max_drag_scroll_per_frame = 2131165362;

    public static int item_touch_helper_swipe_escape_max_velocity = 2131165363;

    public static int item_touch_helper_swipe_escape_velocity = 2131165364;

    private dimen() {}
  }

  public static final class id {
    public static int item_touch_helper_previous_elevation = 2131427893;

    private id() {}
  }

  public static final class styleable {
    public static int[] RecyclerView = {16842948, 16842987, 16842993, 2130968817, 2130968818, 2130968819,
        2130968820, 2130968821, 2130968933, 2130969066, 2130969118, 2130969124};

    public static int RecyclerView_android_clipToPadding = 1;

    public static int RecyclerView_android_descendantFocusability = 2;

    public static int RecyclerView_android_orientation;

    public static int RecyclerView_fastScrollEnabled = 3;

    public static int RecyclerView_fastScrollHorizontalThumbDrawable = 4;

    public static int RecyclerView_fastScrollHorizontalTrackDrawable = 5;

    public static int RecyclerView_fastScrollVerticalThumbDrawable = 6;

    public static int RecyclerView_fastScrollVerticalTrackDrawable = 7;

    public static int RecyclerView_layoutManager = 8;

    public static int RecyclerView_reverseLayout = 9;

    public static int RecyclerView_spanCount = 10;

    public static int RecyclerView_stackFromEnd = 11;

    private styleable() {}
  }
}
