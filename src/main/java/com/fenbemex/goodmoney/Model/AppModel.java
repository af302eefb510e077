package com.fenbemex.goodmoney.Model;

import java.io.Serializable;

/**
 * 推荐下载的应用
 */
public class AppModel implements Serializable {
}
