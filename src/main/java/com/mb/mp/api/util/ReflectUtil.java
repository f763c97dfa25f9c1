/*
 * Helpers over java.lang.reflect that look up members with getDeclaredMethod and getDeclaredField
 * on the given class only, so inherited members are not found. They call setAccessible(true) so
 * private members can be invoked or read. The field readers swallow every error and return the
 * caller's default. describeFields and dumpFields list the declared fields as text.
 */
package com.mb.mp.api.util;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.List;

public class ReflectUtil {
	/**
	 * 借助反射在指定类clazz上搜索指定名称和参数类型的方法，并在对象obj上调用、返回结果
	 * @param clazz 目标类
	 * @param obj 目标对象
	 * @param methodName 目标方法名
	 * @param paramTypes 目标方法参数类型列表
	 * @param params 参数列表
	 * @return
	 * @throws Exception
	 */
	public static Object invokeMethod(Class<?> clazz, Object obj, 
			String methodName, Class<?> paramTypes[], Object[] params) throws Exception {
		Method method = findMethod(clazz, methodName, paramTypes);
		return method.invoke(obj, params);
	}
	
	/**
	 * 从给定实例上搜索给定类方法并调用
	 * @param obj
	 * @param methodName
	 * @param paramTypes
	 * @param params
	 * @return
	 * @throws Exception
	 */
	public static Object invokeMethod(Object obj, 
    		String methodName, Class<?> paramTypes[], Object[] params) throws Exception {    	
    	// Searches the runtime class of obj, so a method declared only in a superclass is not
    	// found; use the Class-taking overload for that.
    	Method method = findMethod(obj.getClass(), methodName, paramTypes);       
    	return method.invoke(obj, params);
    }

    public static Object invokeStatic(Class<?> clazz, 
    		String methodName, Class<?> paramTypes[], Object[] params) throws Exception {
   		Method method = findMethod(clazz, methodName, paramTypes);       
    	// The receiver is null, which Method.invoke accepts only for static methods.
    	return method.invoke(null, params);
    }

    public static Method findMethod(Class<?> clazz, String methodName,
			Class<?>[] parameterTypes) throws Exception {
    	Method method = clazz.getDeclaredMethod(methodName, parameterTypes);
		method.setAccessible(true);
		return method;
	}

    public static Field findField(Class<?> clazz, String name) throws Exception {
    	Field field = clazz.getDeclaredField(name);
    	field.setAccessible(true);
    	return field;
    }
        
    /**
     * Any lookup or access failure, including a null obj, returns defaultVal instead of throwing.
     */
    public static Object getFieldValue(Object obj, String name, Object defaultVal) {
    	Object value = defaultVal;
    	try {
    		value = findField(obj.getClass(), name).get(obj);
    	} catch (Throwable e) {
    	}
    	
    	return value;
    }
    
    public static Object getStaticFieldValue(Class<?> clazz, String name, Object defaultVal) {
    	Object value = defaultVal;
    	try {
    		value = findField(clazz, name).get(null);
    	} catch (Throwable e) {
    	}
    	
    	return value;
    }
    
    /**
     * 获取类所有声明字段的描述
     * @param clazz 目标类
     * @return 返回每个字段的一行描述字符串
     */
    public static List<String> describeFields(Class<?> clazz) {
    	try {
    		// Each line reads like "static java.lang.String name", with "static " present only for
    		// static fields. On failure the error is logged and an empty list is returned.
    		List<String> fields = new ResultList<String>();
    		
    		Field[] fieldArr = clazz.getDeclaredFields();
    		for (Field field : fieldArr) {
    			StringBuffer buf = new StringBuffer();
    			// 可以区分是否静态
    			if (Modifier.isStatic(field.getModifiers())) {
    				buf.append("static ");
    			}
    			
    			buf.append(field.getType().getName());
    			buf.append(" ");
    			buf.append(field.getName());
    			
    			fields.add(buf.toString());
    		}
    		
    		return fields;
    	} catch (Throwable e) {
    		Log2.reportError(e);
    		return new ResultList<String>();
    	}
    }
    
	public static String dumpFields(Object obj) throws Exception {
		
		if (obj == null) {
			return "null";
		} else {
			StringBuffer output = new StringBuffer();
			output.append("{");
			// Produces text like "{a(1),b(null),}", with a trailing comma after each field; an
			// access failure is thrown to the caller.
			for (Field field : obj.getClass().getDeclaredFields()) {
				field.setAccessible(true);
				output.append(field.getName());
				output.append("(");
				output.append(field.get(obj));
				output.append("),");
			}
			output.append("}");
			return output.toString();
		}
	}

}
