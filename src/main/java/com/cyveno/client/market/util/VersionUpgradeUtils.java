/*
 * Shows an upgrade prompt built from a VersionUpgradeInfo, then drives a download of the new
 * package and hands the result to the installer. The caller builds the helper with an Activity,
 * the info and an optional listener, and then calls upgrade. The confirm dialog's button click
 * comes back to onMessageDialogClick. That method either cancels the upgrade or starts an
 * UpdateDownloader, which reports through onDownloadStatusChanged. The lazily created dialogs and
 * the info object are shared state that every callback reads, and under FORCE_UPGRADE the cancel
 * and failure paths quit the app.
 */
package com.cyveno.client.market.util;

import android.app.Activity;
import android.content.DialogInterface;
import android.text.TextUtils;
import android.view.KeyEvent;

import com.cyveno.client.market.custom.MessageDialog;
import com.cyveno.client.market.custom.WaittingDialog;
import com.cyveno.client.market.download.DownloadListener;
import com.cyveno.client.market.download.UpdateDownloader;
import com.cyveno.client.market.listener.MessageDialogListener;
import com.cyveno.client.market.listener.WaitCancelListener;

import java.io.File;

/**
 * The same instance is passed as the listener to both the confirm dialog and the downloader, so
 * all callbacks land here.
 */
public class VersionUpgradeUtils implements MessageDialogListener, DownloadListener
{
    /**
     * The Activity is used to show every dialog, to quit the app and to launch the install.
     */
    private Activity context;
    private MessageDialog upgradeDialog;
    private WaittingDialog waittingDialog;
    /**
     * Read again in each callback to decide whether cancelling must quit the app, so it must not
     * change while a prompt or download is running.
     */
    private VersionUpgradeInfo versionUpgradeInfo;

    public enum UpgradeState
    {
    	 /**
         * 不要升级
         */
        NOT_NEED_UPGRADE,
        /**
         * 建议升级
         */
        SUGGEST_UPGRADE,
        /**
         * 强制升级
         */
        FORCE_UPGRADE;
    }
    
    /**
	 * 升级相关的监听器
	 */
	public static interface UpgradeListener
	{
		/**
		 * 用户取消了更新程序
		 */
		void onUpgradeCanceled();
		
		/**
		 * 升级程序下载完成后回调
		 * @param apkFile 下载到本地的升级程序APK文件句柄
		 */
		void onDownloadFinished(File apkFile);
	}
    
    /**
     * A plain holder with no validation in its setters; upgrade enforces the required fields.
     */
    public final static class VersionUpgradeInfo
    {
        private UpgradeState upgradeState;
        /**
         * 提示升级的信息
         */
        private String upgradeInfo;
        /**
         * 更新包的下载地址
         */
        private String appDownloadUrl;
        /**
         * 更新包的版本编号
         */
        private String versionCode;
        /**
         * 更新包的版本标题,如：SP2
         */
        private String versionTitle;
        /**
         * 更新包的文件大小
         */
        private long fileSize;
        
        public String getUpgradeInfo()
        {
            return upgradeInfo;
        }
        
        public void setUpgradeInfo(String upgradeInfo)
        {
            this.upgradeInfo = upgradeInfo;
        }
        
        public UpgradeState getUpgradeState()
        {
            return upgradeState;
        }
        
        public void setUpgradeState(UpgradeState upgradeState)
        {
            this.upgradeState = upgradeState;
        }
        
        public String getAppDownloadUrl()
        {
            return appDownloadUrl;
        }
        
        public void setAppDownloadUrl(String appDownloadUrl)
        {
            this.appDownloadUrl = appDownloadUrl;
        }
        
        public String getVersionCode()
        {
            return versionCode;
        }
        
        public void setVersionCode(String versionCode)
        {
            this.versionCode = versionCode;
        }
        
        public String getVersionTitle()
        {
            return versionTitle;
        }
        
        public void setVersionTitle(String versionTitle)
        {
            this.versionTitle = versionTitle;
        }

        public long getFileSize()
        {
            return fileSize;
        }

        public void setFileSize(long fileSize)
        {
            this.fileSize = fileSize;
        }
    }
    
    /**
     * May be null; every use below checks it first.
     */
    private UpgradeListener upgradeListener;
    
    public VersionUpgradeUtils(Activity context, VersionUpgradeInfo versionUpgradeInfo, UpgradeListener upgradeListener)
    {
    	this.context = context;
		this.upgradeListener = upgradeListener;
		this.versionUpgradeInfo = versionUpgradeInfo;
    }
	
	 
    /**
     * Does nothing visible when the state is NOT_NEED_UPGRADE, but it still throws if any required
     * field is missing.
     */
    public void upgrade()
    {
        // Fails fast with an unchecked exception before any dialog exists, so callers must fill
        // upgradeState, versionCode and appDownloadUrl first.
        if (versionUpgradeInfo == null)
        {
        	throw new RuntimeException("缺失参数VersionUpgradeInfo");
        }
        
        if (versionUpgradeInfo.getUpgradeState() == null)
        {
        	throw new RuntimeException("缺失参数VersionUpgradeInfo.upgradeState");
        }
        
        if (versionUpgradeInfo.getVersionCode() == null)
        {
        	throw new RuntimeException("缺失参数VersionUpgradeInfo.versionCode");
        }
        
        if (versionUpgradeInfo.getAppDownloadUrl() == null)
        {
        	throw new RuntimeException("缺失参数VersionUpgradeInfo.appDownloadUrl");
        }
        
        // Both dialogs are created only here, so the download callbacks that use waittingDialog
        // depend on this branch having run.
        if (versionUpgradeInfo.getUpgradeState() != UpgradeState.NOT_NEED_UPGRADE) // 要升级
        {
            waittingDialog = new WaittingDialog();
            upgradeDialog = new MessageDialog();
            upgradeDialog.setCanTouchOutside(false);
            upgradeDialog.setDialogOKCancelOnKeyListener(new DialogInterface.OnKeyListener()
            {
            	@Override
                public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event)
                {
                    // Back is consumed only in two cases: when a listener exists, which is then
                    // told of the cancel, or when the state is FORCE_UPGRADE, where the app quits.
                    // Otherwise false lets the dialog handle the key normally.
                    if (keyCode == KeyEvent.KEYCODE_BACK)
                    {
                    	if (upgradeListener != null)
                    	{
                    		upgradeListener.onUpgradeCanceled();
                    		return true;
                    	}
                    	else
                    	{
                    		if (versionUpgradeInfo.getUpgradeState() == UpgradeState.FORCE_UPGRADE) //强制升级
                            {
                    			Utily.quitApplication(context);
                    			return true;
                            }
                    	}
                    }
                    
                    return false;
                }
            });
            StringBuilder sbInfo = new StringBuilder();
            // The title is preferred, and the required versionCode is the fallback. If the title
            // is "SP2" the text reads with SP2. If the title is empty, the versionCode appears.
            String version = versionUpgradeInfo.getVersionTitle();
            if (TextUtils.isEmpty(version))
            {
            	version = versionUpgradeInfo.getVersionCode();
            }
            sbInfo.append("发现新版本：" + version);
            // The long byte count is widened to double before dividing, so fractions of a megabyte
            // survive. For example, 3670016 bytes / 1024 / 1024 gives 3.5.
            double size = versionUpgradeInfo.getFileSize();
            size = (size / 1024) / 1024;
            String fileSize = Utily.formatNumber(size, 2) + " MB";
            sbInfo.append("\n大小：" + fileSize);
            String upgradeInfo = versionUpgradeInfo.getUpgradeInfo();
            if (!TextUtils.isEmpty(upgradeInfo))
            {
            	sbInfo.append("\n\n" + upgradeInfo);
            }
            sbInfo.append("\n\n升级到最新版本吗？");
            
            String btn1 = "立即升级";
            String btn2 = "下次再说";
            // With forced upgrade the second button becomes an exit action, which matches
            // onMessageDialogClick quitting on button 1.
            if (versionUpgradeInfo.getUpgradeState() == UpgradeState.FORCE_UPGRADE) //强制升级
            {
            	btn2 = "退出应用";
            }
            upgradeDialog.setBtnOKTitle(btn1);
            upgradeDialog.setBtnCancelTitle(btn2);
              
            // 弹出对话框
            upgradeDialog.showDialogOKCancel(context, sbInfo.toString(), this);
            
        }
    }

	/**
	 * The code treats which == 1 as the second (cancel) button, and any other value starts the
	 * download.
	 */
	@Override
	public void onMessageDialogClick(MessageDialog dialog, int which)
	{
		// 1 为取消按钮
		if (which == 1)
		{
			if (upgradeListener != null)
        	{
        		upgradeListener.onUpgradeCanceled();
        	}
			
			// This runs after the listener callback, so the listener is notified before the app
			// quits.
			if (versionUpgradeInfo.getUpgradeState() == UpgradeState.FORCE_UPGRADE) //强制升级
            {
				Utily.quitApplication(context);
            }
		}
		else
		{
			//开始下载
            String saveFile = Utily.getSDPath() + "temp.apk";
            // The URL comes from the info checked in upgrade, and the file is written to a fixed
            // name under the path from Utily.getSDPath. The tag is null, so the tag argument in
            // onDownloadStatusChanged is not used here.
            UpdateDownloader downloader = new UpdateDownloader();
            downloader.download(null, versionUpgradeInfo.getAppDownloadUrl(), this, saveFile);
		}
	}

	/**
	 * The code branches on the status value. 0, 1 and 6 show a failure dialog, 5 installs, 10
	 * opens the progress dialog, 3 updates progress, and any other value is ignored.
	 */
	@Override
	public void onDownloadStatusChanged(Object tag, int id, int status,	int progress, String filePath)
	{
		// 下载出错
		if (status == 1 || status == 0 || status == 6)
        {
        	// The failure dialog only quits on OK when the upgrade is forced. For a suggested
        	// upgrade, dismissing it simply returns to the app.
        	MessageDialog messageDialog = new MessageDialog();
        	messageDialog.setCanTouchOutside(false);
            messageDialog.showDialogOK(context, "升级失败，请确认是否安装SD卡或SD卡是否还有剩余存储空间",
                    new MessageDialogListener() {
                        @Override
                        public void onMessageDialogClick(MessageDialog dialog, int which) {
                               if (versionUpgradeInfo.getUpgradeState() == UpgradeState.FORCE_UPGRADE) //强制升级
                               {
                                   Utily.quitApplication(context);
                               }
                        }
                    }); 
            
            
            // Back is swallowed so the failure message can only be closed with its button.
            messageDialog.setDialogOKOnKeyListener(new DialogInterface.OnKeyListener() {
                @Override
                public boolean onKey(DialogInterface dialog, int keyCode,
                        KeyEvent event) {
                	if (keyCode == KeyEvent.KEYCODE_BACK)
                	{
	                	return true;
                	}
                	
                	return false;
                }
            }); 
        }
        // 下载完成
        else if (status == 5)
        {
        	// The listener gets a File handle for the same path that is then passed to the
        	// installer.
        	File appFile = new File(filePath);
        	if (upgradeListener != null)
        	{
        		upgradeListener.onDownloadFinished(appFile);
        	}
        	
            // The install is started whether or not a listener exists.
            Utily.installApk(context, filePath);
        }
        // 开始下载前
        else if (status == 10)
        {
        	// The horizontal progress dialog relies on waittingDialog from upgrade. Cancelling it
        	// quits only under FORCE_UPGRADE.
        	waittingDialog.show(context, new WaitCancelListener()
        	{
				
				@Override
				public void onWaittingCancel()
				{
					if (versionUpgradeInfo.getUpgradeState() == UpgradeState.FORCE_UPGRADE) //强制升级
	                {
	        			Utily.quitApplication(context);
	                }
				}
			}, WaittingDialog.STYLE_HORIZONTAL);
            // The bar resets to zero so a new download does not show a stale value.
            waittingDialog.setProgress(0);
        }
        // 下载进度
        else if (status == 3)
        {
        	// The progress value from the downloader is passed on unchanged, with no scaling.
        	waittingDialog.setProgress(progress);
        }
	}

}
