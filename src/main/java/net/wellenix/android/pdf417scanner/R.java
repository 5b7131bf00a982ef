package net.wellenix.android.pdf417scanner;

public final class R {
	public static final class drawable {
		public static final int viewfinder=0x7f060068;
	}
	public static final class layout {
		public static final int viewfinder=0x7f090030;
	}
}
