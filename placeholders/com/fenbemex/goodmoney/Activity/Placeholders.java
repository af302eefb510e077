package com.fenbemex.goodmoney.Activity;

class FeedBackActivity extends BaseActivity {}
