package com.fenbemex.goodmoney.Activity.main;

import com.fenbemex.goodmoney.Activity.BaseActivity;

public class MainActivity extends BaseActivity {}
