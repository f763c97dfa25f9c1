package com.mb.mp.api.util;

import java.util.ArrayList;

/**
 * The list that ReflectUtil.describeFields fills and returns.
 */
public class ResultList<T> extends ArrayList<T> {
}
