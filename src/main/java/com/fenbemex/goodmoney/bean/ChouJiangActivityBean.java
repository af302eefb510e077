package com.fenbemex.goodmoney.bean;

/**
 * 抽奖界面的一格奖品（尚无内容）
 */
public class ChouJiangActivityBean {
}
