package android.support.v4.app;

/** Placeholder (dropped at merge): Glide.with's overloads name it; the support library comes with the price-quote area. */
public class FragmentActivity extends android.app.Activity {}
