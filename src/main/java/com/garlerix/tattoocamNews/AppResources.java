/*
 * Holds integer ids grouped by kind: menu, layout and view ids that MainActivity and NewsDialog
 * pass to the menu inflater, setContentView and findViewById. Names repeat across groups, so
 * activity_main has a different value in MenuResources than in LayoutResources.
 */
package com.garlerix.tattoocamNews;

public final class AppResources {
    public static final class MenuResources {
		public static final int activity_main = 2131427328;
	}
	public static final class LayoutResources {
        public static final int news_dialog = 2131361842;
        public static final int activity_main = 2131361818;
	}
	public static final class IdResources {
        public static final int dismissNewsButt = 2131230791;
        public static final int imageView1 = 2131230814;
        public static final int menu_settings = 2131230843;
        public static final int newsBody = 2131230849;
        public static final int newsHolder = 2131230850;
        public static final int newsLogo = 2131230851;
        public static final int scrollView1 = 2131230883;
        public static final int takeActNewsButt = 2131230926;
        public static final int webViewNews = 2131230947;
	}
}
