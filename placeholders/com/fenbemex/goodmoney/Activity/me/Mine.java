package com.fenbemex.goodmoney.Activity.me;

import com.fenbemex.goodmoney.Activity.BaseActivity;

/** Placeholder (dropped at merge): Mine comes with the main screens. */
public class Mine extends BaseActivity {}
