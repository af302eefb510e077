package com.fenbemex.goodmoney.Activity;

class LoginActivity extends BaseActivity {}
