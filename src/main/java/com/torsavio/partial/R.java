package com.torsavio.partial;

public final class R {
    private R() {}
    public static final class xml {
      private xml() {}

      public static final int device_filter = 0x7f120000;
    }
    public static final class string {
        private string() {}
      public static final int app_name = 0x7f0f0045;
    }
}
