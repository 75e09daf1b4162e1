/*
 * Routes files to a viewer and manages the local attachment store. openFileStandard turns a server
 * file id into a path under the storage directory. It opens that path with openFile when the file
 * exists, and otherwise starts ShowFileDownloadActivity, sometimes after a mobile-network
 * confirmation. openFile picks the in-app image viewer, a web view with a detected charset for
 * text, or an external ACTION_VIEW app chosen by MIME type, and finishes the download screen when
 * that screen was the caller. getFileSuffix feeds isDoc, isImage and isTxt, which choose these
 * branches and gate online preview; the rest are copy, delete, serialization and charset helpers.
 */
package com.melmeza.echat.icbc.utils;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.text.TextUtils;
import android.view.View;
import android.webkit.MimeTypeMap;

import com.melmeza.echat.icbc.R;
import com.melmeza.echat.icbc.chatui.EBDPQrCode.ShowMessageActivity;
import com.melmeza.echat.icbc.chatui.activity.BaseActivity;
import com.melmeza.echat.icbc.chatui.activity.ImageViewActivity;
import com.melmeza.echat.icbc.chatui.activity.ShowFileDownloadActivity;
import com.melmeza.echat.icbc.chatui.dialog.ConfirmAndCancelDialog;
import com.melmeza.echat.icbc.chatui.setting.service.SettingMgr;
import com.melmeza.echat.icbc.docview.activity.DocWebViewActivity;
import com.melmeza.echat.icbc.mail.activity.PersonDetailActivity;
import com.melmeza.echat.icbc.mail.activity.SendReplyActivity;
import com.melmeza.echat.icbc.services.EMSessionManager;
import com.melmeza.echat.icbc.services.ServiceContext;
import com.melmeza.echat.icbc.services.UserLoginInfo;
import com.melmeza.echat.icbc.services.base.Bean;
import com.melmeza.echat.icbc.services.webview.WebviewParam;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStreamWriter;

import org.mozilla.intl.chardet.nsDetector;
import org.mozilla.intl.chardet.nsICharsetDetectionObserver;

public class FileUtils {

    public static boolean download = false;

    public static String getRemoteFileUrl(String file) {
        if (file == null) {
            file = "";
        } else if (!file.startsWith("http://")) {
            String url = ServiceContext.getHttpServer();
            if (!url.endsWith("/")) {
                url = url + "/";
            }
            url = url + "file/" + file;
            return url;
        }
        return file;
    }

    /**
     * Returns the lowercased text after the last dot, so "Report.PDF" gives "pdf". With no dot,
     * lastIndexOf is -1, the start becomes 0 and the whole name is returned, e.g. "README" gives
     * "readme". Null gives "". The suffix checks in isDoc, isImage and isTxt rely on this
     * lowercasing.
     */
    public static String getFileSuffix(String file) {
        if (file == null) {
            file = "";
        }
        return file.substring(file.lastIndexOf(".") + 1).toLowerCase();
    }

    /**
     * Takes the suffix the same way as getFileSuffix and maps it through MimeTypeMap, which
     * returns null for an unknown extension; openFile replaces that null with a generic binary
     * type.
     */
    public static String getMIMEType(File file) {
        String suffix = "";
        String name = file.getName();
        suffix = name.substring(name.lastIndexOf(".") + 1, name.length()).toLowerCase();
        return MimeTypeMap.getSingleton().getMimeTypeFromExtension(suffix);
    }

    public static void openImage(Activity context, String url) {
        Intent intent = new Intent(context, ImageViewActivity.class);
        // The viewer receives a one-element String array under FILE_URL rather than a single
        // string.
        intent.putExtra("FILE_URL", new String[]{url});
        context.startActivity(intent);
    }

    public static void openMail(Activity context, String receive, String name, String from) {
        if (StringUtils.isNotEmpty(receive)) {
            receive = Uri.decode(receive);
            name = StringUtils.isEmpty(name) ? receive : name;
            Intent intent = new Intent(context, SendReplyActivity.class);
            intent.putExtra("RECEIVER", String.format("%s<%s>", name, receive));
            if (from != null) {
            	intent.putExtra("FLAG", from);
            }
            context.startActivity(intent);
        }
    }

    /**
     * Uses the same decoding and "name<address>" format as openMail, but opens the contact detail
     * screen and passes whether a delete option should show.
     */
    public static void openMailUser(Activity context, String receive, String name, boolean ifShowDelete) {
        if (StringUtils.isNotEmpty(receive)) {
            receive = Uri.decode(receive);
            name = StringUtils.isEmpty(name) ? receive : name;
            Intent intent = new Intent(context, PersonDetailActivity.class);
            intent.putExtra("MAIL_COMPLETE", String.format("%s<%s>", name, receive));
            intent.putExtra("IF_SHOW_DELETE", ifShowDelete);
            context.startActivity(intent);
        }
    }

    /**
     * Returns at once when the activity is null or finishing, since no screen can be started from
     * it. The fileName argument, not the File's own name, picks the branch, so a file stored under
     * a timestamped name still opens by its given suffix.
     */
    public static void openFile(final File f, final String fileName, final Activity activity) {
        if (activity == null || activity.isFinishing()) {
            return;
        }
        if (isImage(fileName)) {
            openImage(activity, Uri.fromFile(f).toString());
            closeShowFileDownloadActivity(activity);
        } else if (isTxt(fileName)) {
            // getCharsetFromFile reads the whole file and calls back before it returns, so the web
            // view starts on this thread; a Big5 result is passed on as GBK.
            getCharsetFromFile(f, new FileUtils.CharsetCallBack() {
                @Override
                public void call(String chartSet) {
                    EMLog.d("getCharsetFromFile", chartSet);
                    if ("Big5".equalsIgnoreCase(chartSet)) {
                        chartSet = "GBK";
                    }
                    String url = Uri.fromFile(f).toString();
                    FileUtils.showWithWebView(activity, url, fileName, chartSet);
                    closeShowFileDownloadActivity(activity);
                }
            });
        } else {
            // Any other type goes to an external app, and FLAG_ACTIVITY_NEW_TASK starts that app's
            // screen in its own task.
            Intent intent = new Intent();
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.setAction(android.content.Intent.ACTION_VIEW);
            String type = getMIMEType(f);
            if (type == null || type.length() == 0) {
                type = "application/octet-stream";
            }
            intent.setDataAndType(Uri.fromFile(f), type);
            PackageManager pm = activity.getPackageManager();
            // resolveActivity returns null when no installed app handles this data and type;
            // startActivity would then throw ActivityNotFoundException, so a toast is shown
            // instead, posted to the UI thread together with the finish.
            ComponentName cn = intent.resolveActivity(pm);
            if (cn == null) {
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        closeShowFileDownloadActivity(activity);
                        ToastUtils.longMsg("没有找到打开此类文件的程序");
                    }
                });
            } else {
                activity.startActivity(intent);
                closeShowFileDownloadActivity(activity);
            }

        }
    }

    /**
     * 点击查看本地文件之后，关闭提示下载的activty
     *
     * @param activity
     */
    private static void closeShowFileDownloadActivity(Activity activity) {
        // Only the download screen is finished; any other caller stays open after a viewer starts.
        if (activity instanceof ShowFileDownloadActivity) {
            activity.finish();
        }
    }

    /**
     * 从fileId获取cache相对路径
     *
     * @param fileId
     * @return
     */
    public static String getLocalFilePathFromFileId(String fileId) {
        // fileId is appended under the storage directory as given, with no separator handling or
        // check.
        return StorageHelper.getInstance().getFilePath().getAbsolutePath() + "/" + fileId;
    }

    /**
     * True only for the seven PDF and office suffixes; empty or null names give false.
     * openFileOnline previews only these types.
     */
    public static boolean isDoc(String fileName) {
        boolean ret = false;
        if (!TextUtils.isEmpty(fileName)) {
            String suffix = getFileSuffix(fileName);
            if ("pdf".equals(suffix) || "doc".equals(suffix) || "docx".equals(suffix)
                    || "xls".equals(suffix) || "xlsx".equals(suffix) || "ppt".equals(suffix) || "pptx".equals(suffix)) {
                ret = true;
            }
        }
        return ret;
    }

    /**
     * Matches five image suffixes regardless of case, because the suffix is lowercased; such files
     * open in the in-app image viewer.
     */
    public static boolean isImage(String fileName) {
        boolean ret = false;
        if (!TextUtils.isEmpty(fileName)) {
            String suffix = getFileSuffix(fileName);
            if ("png".equals(suffix) || "jpg".equals(suffix) || "bmp".equals(suffix)
                    || "gif".equals(suffix) || "jpeg".equals(suffix)) {
                ret = true;
            }
        }
        return ret;
    }

    /**
     * Files with these suffixes, html included, are shown as text in the web view with a detected
     * charset.
     */
    public static boolean isTxt(String fileName) {
        boolean ret = false;
        if (!TextUtils.isEmpty(fileName)) {
            String suffix = getFileSuffix(fileName);
            if ("txt".equals(suffix) || "sql".equals(suffix) || "java".equals(suffix)
                    || "js".equals(suffix) || "css".equals(suffix) || "ini".equals(suffix)
                    || "inf".equals(suffix) || "html".equals(suffix)) {
                ret = true;
            }
        }
        return ret;
    }

    /**
     * 下载文件并打开
     *
     * @param activity
     * @param fileId
     * @param fileName
     * @param localPath
     */
    public static void openFileStandard(final Activity activity, final String fileId, String fileName, String localPath, final String servId) {
        // Nothing happens for an empty fileId. When localPath is empty, a new path is built from
        // the current time, fileName and servId. A non-empty localPath is used unchanged and skips
        // the folder check below.
        if (!TextUtils.isEmpty(fileId)) {
            if (TextUtils.isEmpty(localPath)) {
                // 保存至附件目录
                String dateStr = DateUtils.getCurrentTime("yyyyMMddHHmmss");
                String name = dateStr;
                if (StringUtils.isNotEmpty(fileName)) {
                    // The timestamp goes before the last dot: "report.v2.pdf" at
                    // 20240101120000 becomes "report.v2_20240101120000.pdf", keeping the real
                    // extension; a name with no dot is used as is, without the timestamp.
                    String[] array = fileName.split("\\.");
                    if (array.length >= 2) {
                        int dot = fileName.lastIndexOf(".");
                        name = fileName.substring(0, dot) + "_" + dateStr + fileName.substring(dot);
                    } else {
                        name = fileName;
                    }
                }
                File baseDir = StorageHelper.getInstance().getFilePath();
                localPath = baseDir.getAbsolutePath();
                // A non-empty servId adds a subfolder, giving storage/servId/name; otherwise the
                // path is storage/name.
                if (!TextUtils.isEmpty(servId)) {
                    localPath = localPath + "/" + servId + "/" + name;
                } else {
                    localPath = localPath + "/" + name;
                }
                // fileName and servId can hold ".." or separators, so the built path is dropped,
                // and nothing opens, when its canonical form leaves the storage directory.
                if (!isInsideFolder(baseDir, new File(localPath))) {
                    return;
                }
            }
            // The suffix comes from fileName rather than the path, so a null fileName gives "" and
            // the dsm check fails.
            String suffix = FileUtils.getFileSuffix(fileName);
            // 检查本地目录
            final File f = new File(localPath);
            // 本地文件是否存在
            if (f.exists()) {
                // An existing local copy opens directly with no network check; an empty fileName
                // falls back to the stored file's name for type detection.
                FileUtils.openFile(f, TextUtils.isEmpty(fileName) ? f.getName() : fileName, activity);
            } else if ("dsm".equalsIgnoreCase(suffix)) {
                // 本地查看加密文件
                final ConfirmAndCancelDialog dialog = new ConfirmAndCancelDialog(activity);
                // A dsm file with no local copy is not downloaded; a confirm-only dialog with its
                // cancel button hidden is built instead.
                dialog.setContentText("暂不支持在移动终端上查看加密文件").setConfirmText("确定")
                        .hideCancelBtn().setConfirmListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        dialog.dismiss();
                    }
                });
            } else {
                // 本地文件不存在
                if (!NetUtils.hasNetwork(activity)) {
                    // With no network, no download is attempted and a toast shows the network
                    // error string.
                    ToastUtils.longMsg(activity.getString(R.string.network_exception));
                    return;
                }
                // When the connection is not Wi-Fi and the setting flag equals 1, the user must
                // confirm before downloading; any other flag value downloads straight away.
                if (!NetUtils.isWifiConnection(activity) && SettingMgr.getPhoneNetUseFlag() == 1) {
                    // 当前移动网络下
                    final ConfirmAndCancelDialog dialog = new ConfirmAndCancelDialog(activity);
                    // localPath is reassigned above, so the click listener needs final copies to
                    // capture; fileName is copied the same way.
                    final String finalFileName = fileName;
                    final String finalLocalPath = localPath;
                    dialog.setContentText("当前在移动网络下，是否下载？")
                            .setConfirmListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    dialog.dismiss();
                                    FileUtils.download(activity, fileId, finalFileName, finalLocalPath);
                                }
                            })
                            .setConfirmText("确认");
                    // Returns here so that the download starts only from the confirm button.
                    return;
                }
                download(activity, fileId, fileName, localPath);
            }
        }
    }

    /**
     * Canonical paths resolve ".", ".." and symbolic links before comparing. The trailing
     * separator stops a sibling with a shared prefix from passing: base "/data/files" must not
     * accept "/data/files2/x". Any IOException counts as outside.
     */
    private static boolean isInsideFolder(File base, File target) {
        try {
            String basePath = base.getCanonicalPath();
            if (!basePath.endsWith(File.separator)) {
                basePath = basePath + File.separator;
            }
            return target.getCanonicalPath().startsWith(basePath);
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * Parent folders, including a servId subfolder, are created before the download screen starts.
     * ShowFileDownloadActivity receives the id, name and path as extras.
     */
    private static void download(Activity activity, String fileId, String fileName, String localPath) {
        // 创建上级目录
        File f = new File(localPath);
        if (!f.getParentFile().exists()) {
            f.getParentFile().mkdirs();
        }
        Intent intent = new Intent(activity, ShowFileDownloadActivity.class);
        // 服务器文件编号
        intent.putExtra("FILE_ID", fileId);
        intent.putExtra("FILE_NAME", fileName);
        // 文件相对路径
        intent.putExtra("FILE_LOCAL_PATH", localPath);
        activity.startActivity(intent);
    }

    /**
     * Prefers SERV_FILE_ID and falls back to FILE_ID when it is empty; a set FILE_PATH is used as
     * the local path unchanged.
     */
    public static void openFileStandard(BaseActivity activity, Bean bean) {
        if (bean == null) {
            return;
        }
        String fileId = bean.getStr("SERV_FILE_ID");
        if (TextUtils.isEmpty(fileId)) {
            fileId = bean.getStr("FILE_ID");
        }
        String fileName = bean.getStr("FILE_NAME");
        String filePath = bean.getStr("FILE_PATH");
        String servId = bean.getStr("CLIENT_SERV_ID");
        openFileStandard(activity, fileId, fileName, filePath, servId);
    }

    public static void showContentMessage(Activity context, String title, String content) {
        Intent intent = new Intent(context, ShowMessageActivity.class);
        intent.putExtra("TITLE", title);
        intent.putExtra("CONTENT", content);
        context.startActivity(intent);
    }

    /**
     * Receives the charset name found by getCharsetFromFile.
     */
    public static interface CharsetCallBack {
        void call(String charset);
    }

    /**
     * The web view gets the file name as its title and the charset under CODING.
     */
    public static void showWithWebView(Activity activity, String url, String fileName, String coding) {
        Intent intent = new Intent(activity, DocWebViewActivity.class);
        intent.putExtra("TITLE", fileName);
        intent.putExtra("URL", url);
        intent.putExtra("CODING", coding);
        activity.startActivity(intent);
    }

    /**
     * 在线预览
     *
     * @param activity
     * @param bean
     */
    public static void openFileOnline(Activity activity, Bean bean) {
        if (bean == null) {
            return;
        }
        // FILE_CHECKSUM, not FILE_ID, identifies the file for online preview; nothing happens when
        // it is empty.
        String fileId = bean.getStr("FILE_CHECKSUM");
        if (!TextUtils.isEmpty(fileId)) {
            openFileOnline(activity, fileId, bean.getStr("FILE_NAME"));
        }
    }

    /**
     * 在线预览
     *
     * @param context
     * @param fileId
     * @param fileName
     */
    public static void openFileOnline(Activity context, String fileId, String fileName) {
        // Only document types preview online; other types and empty ids do nothing.
        if (!TextUtils.isEmpty(fileId)) {
            if (isDoc(fileName)) {
                final int maxMarker = 3;
                StringBuilder builder = new StringBuilder();
                UserLoginInfo loginInfo = EMSessionManager.getLoginInfo();
                if (loginInfo != null) {
                    // Builds the login name, display name, department and current time, separated
                    // by tabs; without login info the text stays empty.
                    builder.append(loginInfo.getLoginName()).append("\t").append(loginInfo.getName()).append("\t").append(loginInfo.getStr("DEPT_NAME")).append("\t").append(DateUtils.getCurrentTime("yyyy-MM-dd HH:mm:ss"));
                }
                // The id fills the docview path template; no slash is inserted after the server
                // address here, unlike in getRemoteFileUrl.
                String url = ServiceContext.getHttpServer() + "docview/{FILE_ENCIPHER}/index.html";
                url = url.replace("{FILE_ENCIPHER}", fileId);
                OpenUrlUtils.open(context, WebviewParam.toParam(fileName, url, builder.toString(), maxMarker, false));
            }
        }
    }

    /**
     * Handles an external app like the last branch of openFile, but with a caller-given URI and
     * type; the download screen is finished only when no app is found.
     */
    public static void openFile(Uri uri, final String type, final Activity activity) {
        Intent intent = new Intent();
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.setAction(android.content.Intent.ACTION_VIEW);
        intent.setDataAndType(uri, type);
        PackageManager pm = activity.getPackageManager();
        ComponentName cn = intent.resolveActivity(pm);
        if (cn == null) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    closeShowFileDownloadActivity(activity);
                    ToastUtils.longMsg("没有找到打开此类文件的程序");
                }
            });
        } else {
            activity.startActivity(intent);
        }
    }

    /**
     * Both serialization helpers are static synchronized, so they share the class lock and a write
     * never interleaves with a read made through them. The object must be Serializable, and the
     * file is overwritten.
     */
    public static synchronized void saveObjectToFile(Object obj, File file) throws Exception {
        ObjectOutputStream output = new ObjectOutputStream(new FileOutputStream(file));
        output.writeObject(obj);
        output.flush();
        output.close();
    }

    /**
     * Returns the deserialized object for the caller to cast; errors from opening or reading
     * propagate.
     */
    public static synchronized Object readObjectFromFile(File file) throws Exception {
        ObjectInputStream input = new ObjectInputStream(new FileInputStream(file));
        return input.readObject();
    }

    /**
     * Copies bytes in 5 KB chunks and overwrites the target; the finally block closes both streams
     * even when a read or write fails.
     */
    public static void copyFile(File src_file, File tar_file) throws IOException {
        BufferedInputStream inBuff = null;
        BufferedOutputStream outBuff = null;
        try {
            inBuff = new BufferedInputStream(new FileInputStream(src_file));
            outBuff = new BufferedOutputStream(new FileOutputStream(tar_file));
            byte[] bt = new byte[5 * 1024];
            int len = -1;
            while ((len = inBuff.read(bt)) != -1) {
                outBuff.write(bt, 0, len);
            }
            outBuff.flush();
        } finally {
            if (inBuff != null) {
                inBuff.close();
            }
            if (outBuff != null) {
                outBuff.close();
            }
        }
    }

    /**
     * The target directory is created before the source check, so a missing source still leaves an
     * empty target. Files are copied with copyFile and subfolders by recursion, which mirrors the
     * whole tree.
     */
    public static void copyDirectiory(String sourceDir, String targetDir) throws IOException {
        // 新建目标目录
        (new File(targetDir)).mkdirs();
        // 获取源文件夹当前目录下的文件或目录
        File srcFile = new File(sourceDir);
        if (!srcFile.exists()) {
            return;
        }
        File[] file = srcFile.listFiles();

        for (int i = 0; i < file.length; i++) {
            if (file[i].isFile()) {
                // 源文件
                File sourceFile = file[i];
                // 目标文件
                File targetFile = new File(new File(targetDir).getAbsolutePath() + File.separator + file[i].getName());
                copyFile(sourceFile, targetFile);
            }
            if (file[i].isDirectory()) {
                // 准备复制的源文件夹
                String dir1 = sourceDir + "/" + file[i].getName();
                // 准备复制的目标文件夹
                String dir2 = targetDir + "/" + file[i].getName();
                copyDirectiory(dir1, dir2);
            }
        }
    }


    /**
     * Transcodes text: characters are read with the source charset and written with the target
     * charset, e.g. GBK to UTF-8. read returns -1 at the end of the stream, which ends the loop.
     */
    public static void copyFile(File srcFileName, File destFileName, String srcCoding, String destCoding) throws IOException {
        BufferedReader br = null;
        BufferedWriter bw = null;
        try {
            // 创建输入输出流对象
            br = new BufferedReader(new InputStreamReader(
                    new FileInputStream(srcFileName), srcCoding));
            bw = new BufferedWriter(new OutputStreamWriter(
                    new FileOutputStream(destFileName), destCoding));
            // 定义字符数组作为中转站
            char[] cbuf = new char[5 * 1024];
            int ret = 0;
            while ((ret = br.read(cbuf, 0, cbuf.length)) > 0) {
                bw.write(cbuf, 0, ret);
            }
            bw.flush();
        } finally {
            if (br != null) {
                br.close();
            }
            if (bw != null) {
                bw.close();
            }
        }
    }


    /**
     * Does nothing when the path is missing or is not a directory. An empty directory is deleted.
     * Otherwise each child is deleted, and subdirectories are first emptied by a recursive call,
     * because File.delete fails on a non-empty directory.
     */
    public static void del(String filepath) throws IOException {
        File f = new File(filepath);// 定义文件路径
        if (f.exists() && f.isDirectory()) {// 判断是文件还是目录
            if (f.listFiles().length == 0) {// 若目录下没有文件则直接删除
                f.delete();
            } else {// 若有则把文件放进数组，并判断是否有下级目录
                File delFile[] = f.listFiles();
                int i = f.listFiles().length;
                for (int j = 0; j < i; j++) {
                    if (delFile[j].isDirectory()) {
                        del(delFile[j].getAbsolutePath());// 递归调用del方法并取得子目录路径
                    }
                    delFile[j].delete();// 删除文件
                }
            }
        }
    }

    /**
     * Deletes only an existing regular file. The file is first renamed to its path with the
     * current millis appended and deleted under that name; if the rename fails, the original is
     * deleted. Returns the delete result, or false for null, missing, directory or any exception.
     */
    public static boolean delFile(File file) {
        boolean success = false;
        if (file != null && file.exists() && !file.isDirectory()) {
            try {
                File to = new File(file.getAbsolutePath() + System.currentTimeMillis());
                boolean renamed = file.renameTo(to);
                success = renamed ? to.delete() : file.delete();
            } catch (Exception e) {
            }
        }
        return success;
    }

    /**
     * Runs synchronously: the callback is called on the caller's thread before this method
     * returns. The file is read in 1 KB blocks. While every byte seen is ASCII, the detector only
     * checks isAscii; from the first non-ASCII block on, data goes to DoIt until it reports done.
     * Read errors are ignored, and detection uses whatever was read.
     */
    public static void getCharsetFromFile(File file, final FileUtils.CharsetCallBack callBack) {
        // A one-element array lets the anonymous observer set a flag that this method reads
        // afterwards.
        final boolean[] found = {false};
        nsDetector det = new nsDetector();
        det.Init(new nsICharsetDetectionObserver() {
            public void Notify(String charset) {
                found[0] = true;
                if (callBack != null) {
                    callBack.call(charset);
                }
            }
        });

        BufferedInputStream imp;
        byte[] buf = new byte[1024];

        int len;
        boolean isAscii = true;
        boolean done = false;
        try {
            FileInputStream fis = new FileInputStream(file);
            imp = new BufferedInputStream(fis);
            while ((len = imp.read(buf, 0, buf.length)) != -1) {
                // Check if the stream is only ascii.
                if (isAscii)
                    isAscii = det.isAscii(buf, len);
                // DoIt if non-ascii and not done yet.
                if (!isAscii && !done)
                    done = det.DoIt(buf, len, false);
            }
        } catch (Exception e) {

        }
        // DataEnd lets the detector report its result through Notify when it has one.
        det.DataEnd();

        // A file with no non-ASCII byte, an empty file included, reports "ASCII".
        if (isAscii) {
            found[0] = true;
            if (callBack != null) {
                callBack.call("ASCII");
            }
        }

        // No charset detected: fall back to the most probable one, or GBK.
        if (!found[0]) {
            // GBK is used when the detector offers no probable charset.
            String chartSet = "GBK";
            String[] prob = det.getProbableCharsets();
            if (prob != null && prob.length > 0) {
                chartSet = prob[0];
            }
            if (callBack != null) {
                callBack.call(chartSet);
            }
        }
    }

}
