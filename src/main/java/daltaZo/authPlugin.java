/*
 * Exposes one Cordova action, Alipay_auth, that passes args[0] unchanged as the auth string to
 * AuthTask on a new thread. The handler then returns the raw result string through that call's own
 * callback with success.
 */
package daltaZo;

import android.annotation.SuppressLint;
import android.os.Handler;
import android.os.Message;

import com.alipay.sdk.app.AuthTask;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.json.JSONArray;
import org.json.JSONException;

public class authPlugin extends CordovaPlugin{

    private CallbackContext callbackContext;
    /**
     * Set as msg.what, though handleMessage does not look at what.
     */
    private final int SDK_AUTH_FLAG = 10000;

    @Override
    public boolean execute(String action, JSONArray args, CallbackContext callbackContext) throws JSONException {
    this.callbackContext = callbackContext;
        // Read before the action is compared, so a missing args[0] throws JSONException from
        // execute for any action.
        final String authStr = args.getString(0);

      if(action.equals("Alipay_auth")) {

        Runnable authRunnable = new Runnable() {

          @Override
          public void run() {
            // 构造AuthTask 对象
            AuthTask authTask = new AuthTask(cordova.getActivity());
            // 调用授权接口，获取授权结果
            String result = authTask.auth(authStr, true);

            Message msg = new Message();
            msg.what = SDK_AUTH_FLAG;
            // Each call's own callback goes with its result, so overlapping calls each get theirs.
            msg.obj = new Object[] {callbackContext, result};
            handler.sendMessage(msg);
          }
        };

        // 必须异步调用
        Thread authThread = new Thread(authRunnable);
        authThread.start();
      }
        return true;
    }

    @SuppressLint("HandlerLeak")
    private Handler handler = new Handler() {
      @Override
      public void handleMessage(Message msg) {

        Object[] reply = (Object[]) msg.obj;
        String result = (String) reply[1];

          ((CallbackContext) reply[0]).success(result);
        super.handleMessage(msg);
      }
    };

}
