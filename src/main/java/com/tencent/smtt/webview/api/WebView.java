package com.tencent.smtt.webview.api;

import android.graphics.Bitmap;
import android.net.http.SslCertificate;
import android.view.View;

import com.tencent.smtt.extension.api.WebViewExtension;

/**
 * WebView 接口定义
 */
public interface WebView {
    /**
     * 设置 WebViewClient 对象
     *
     * @param client WebViewClient 对象
     */
    void setWebViewClient(WebViewClient client);

    /**
     * 设置 WebChromeClient 对象
     *
     * @param client WebChromeClient 对象
     */
    void setWebChromeClient(WebChromeClient client);

    /**
     * 返回 WebSettings 对象
     *
     * @return WebSettings 对象
     */
    com.tencent.smtt.webview.api.WebSettings getWebSettings();

    /**
     * 加载指定 URL
     *
     * @param url 要加载的 URL
     */
    void loadUrl(String url);

    /**
     * 判断是否可以后退
     *
     * @return 是否可以后退
     */
    boolean canGoBack();

    /**
     * 后退
     */
    void goBack();

    /**
     * 销毁 WebView
     */
    void destroy();

    /**
     * 返回当前 WebView 的视图
     *
     * @return 当前 WebView 的视图
     */
    View getView();

    /**
     * 获取当前页面的标题
     *
     * @return 当前页面的标题
     */
    String getTitle();

    /**
     * 获取当前页面的 favicon
     *
     * @return 当前页面的 favicon
     */
    Bitmap getFavicon();

    /**
     * 获取当前页面的 URL
     *
     * @return 当前页面的 URL
     */
    String getUrl();

    /**
     * 获取当前页面的原始 URL
     *
     * @return 当前页面的原始 URL
     */
    String getOriginalUrl();

    /**
     * 获取当前页面的内容高度
     *
     * @return 当前页面的内容高度
     */
    int getContentHeight();

    /**
     * 获取当前页面的内容宽度
     *
     * @return 当前页面的内容宽度
     */
    int getContentWidth();

    /**
     * 设置水平滚动条覆盖模式
     *
     * @param overlay 是否使用覆盖模式
     */
    void setHorizontalScrollbarOverlay(boolean overlay);

    /**
     * 设置垂直滚动条覆盖模式
     *
     * @param overlay 是否使用覆盖模式
     */
    void setVerticalScrollbarOverlay(boolean overlay);

    /**
     * 设置 FindListener 对象
     *
     * @param listener FindListener 对象
     */
    void setFindListener(WebView.FindListener listener);

    /**
     * 设置背景颜色
     *
     * @param color 背景颜色
     */
    void setBackgroundColor(int color);

    /**
     * FindListener 接口定义
     */
    public interface FindListener {
        /**
         * 当查找结果准备好时回调
         *
         * @param activeMatchOrdinal 当前匹配项的序号
         * @param numberOfMatches 查找结果的总数
         * @param isDoneCounting 是否完成了计数
         */
        void onFindResultReceived(int activeMatchOrdinal, int numberOfMatches, boolean isDoneCounting);
    }

    /**
     * 设置初始缩放比例
     *
     * @param scaleInPercent 初始缩放比例，以百分数表示
     */
    void setInitialScale(int scaleInPercent);

    /**
     * 设置 JavaScript 对象
     *
     * @param object JavaScript 对象
     * @param name JavaScript 对象的名称
     */
    void addJavascriptInterface(Object object, String name);

    /**
     * 移除 JavaScript 对象
     *
     * @param name JavaScript 对象的名称
     */
    void removeJavascriptInterface(String name);

    /**
     * 设置 PictureListener 对象
     *
     * @param listener PictureListener 对象
     */
    void setPictureListener(WebView.PictureListener listener);

    /**
     * 设置 DownloadListener 对象
     *
     * @param listener DownloadListener 对象
     */
    void setDownloadListener(DownloadListener listener);

    /**
     * 获取当前页面的进度
     *
     * @return 当前页面的进度
     */
    int getProgress();

    /**
     * 设置是否启用网络可用状态
     *
     * @param available 是否启用网络可用状态
     */
    void setNetworkAvailable(boolean available);

    /**
     * PlaceholderMarker 类
     */
    public class PlaceholderMarker {}

    /**
     * 获取 PlaceholderMarker 对象
     *
     * @return PlaceholderMarker 对象
     */
    PlaceholderMarker getPlaceholderMarker();

    /**
     * PictureListener 接口
     */
    @Deprecated
    public interface PictureListener {}

    /**
     * 获取当前页面的缩放比例
     *
     * @return 当前页面的缩放比例
     */
    @Deprecated
    float getScale();

    /**
     * 获取当前页面的缩放控件的视图
     *
     * @return 当前页面的缩放控件的视图
     */
    @Deprecated
    View getZoomControls();

    /**
     * 获取当前页面的可见标题的高度
     *
     * @return 当前页面的可见标题的高度
     */
    int getVisibleTitleHeight();

    /**
     * 设置是否按下时地图进入箭头模式
     *
     * @param enable 是否启用按下时地图进入箭头模式
     */
    @Deprecated
    void setMapTrackballToArrowKeys(boolean enable);

    /**
     * 计算滚动值
     */
    void computeScroll();

    /**
     * 设置证书
     *
     * @param certificate 证书
     */
    void setCertificate(SslCertificate certificate);

    /**
     * 获取当前页面的证书
     *
     * @return 当前页面的证书
     */
    SslCertificate getCertificate();

    /**
     * 加载 URL 数据并指定 MIME 类型和编码
     *
     * @param baseUrl 基础 URL
     * @param data 数据
     * @param mimeType MIME 类型
     * @param encoding 编码
     * @param contentType 内容类型
     */
    void loadDataWithBaseURL(String baseUrl, String data, String mimeType, String encoding, String contentType);

    /**
     * 获取当前页面的 TBS 扩展
     *
     * @return 当前页面的 TBS 扩展
     */
    WebViewExtension getX5WebViewExtension();
}
