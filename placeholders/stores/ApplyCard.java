/* PLACEHOLDER (dropped at merge; the stores area brings the real screen). Public, as touch/Yichujifa opens it. */
package com.fenbemex.goodmoney.Activity;

public class ApplyCard extends BaseActivity {}
