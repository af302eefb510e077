package com.fenbemex.goodmoney.Activity;

/** Placeholder (dropped at merge): the wheel screen comes with the sign-in area. */
class WheelListActivity extends BaseActivity {}
