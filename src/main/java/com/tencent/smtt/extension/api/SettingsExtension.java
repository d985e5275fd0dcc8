package com.tencent.smtt.extension.api;

/**
 *  扩展设置接口
 * */
public  interface SettingsExtension {
	
	/**
	 * 控制是否开启ARMode
	 * @param enable 是否开启
	 */
	public void setARModeEnable(boolean enable);
	
	/**
	 * 设置白天夜间模式
	 * @param model 白天或夜间
	 */
    void setDayOrNight(boolean model);
    
}
