/*
 * Runs one payment at a time against a payment service bound from the com.nearme.pay package, and
 * delivers the outcome to a Handler supplied by the caller. pay binds the service if no binder is
 * held, then starts a worker thread that waits on lock until onServiceConnected stores the binder
 * and notifies. The worker registers mCallback, makes the blocking pay call, unregisters, drops
 * the binder and unbinds, then posts the result string as Message.obj. On any exception it posts
 * the exception text instead. mCallback lets the service launch an activity in this context with
 * the request attached.
 */
package com.nearme.pay;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.RemoteException;

public class NearMePay {
    private Context context;
    private IRemoteService iRemoteService=null;
    /**
     * Monitor shared by the worker thread and onServiceConnected; the binder is stored while
     * holding it.
     */
    private Integer lock =  99999;
    /**
     * Stays true from the start of pay until the worker finishes, so a second call in between
     * returns false.
     */
    private boolean isPaying = false;

    public NearMePay(Context context) {
        this.context =  context;
    }

    /**
     *
     * @param requestModel RequestModel
     * @param handler Handler 此handler将用来接收支付结果
     * @return boolean  如果当前service已经处于支付流程中，或无法绑定支付服务，返回false;
     */
    public boolean pay(final RequestModel requestModel, final Handler handler) {
        if(isPaying) {
            return false;
        }
        isPaying = true;
        if(iRemoteService==null) {
            // The intent's action is IRemoteService's class name, restricted to the com.nearme.pay
            // package; if binding fails, the connection is released and the busy flag reset.
            boolean isConnected = context.bindService(new Intent(IRemoteService.class.getName()).setPackage("com.nearme.pay"), myConnection, Context.BIND_AUTO_CREATE);
            if(!isConnected){
                context.unbindService(myConnection);
                isPaying = false;
                return false;
            }
        }
        new Thread(new Runnable() {
            @Override
            public void run() {
                String result = null;
                try {
                    // The null check and the wait share the lock with onServiceConnected, so a
                    // connection that arrives before the wait is seen and no notify is missed.
                    synchronized (lock) {
                        if (iRemoteService ==null)
                            lock.wait();
                    }
                    iRemoteService.registerCallback(mCallback);
                    result = iRemoteService.pay(requestModel);

                    // The flag and binder are cleared before the message is sent, so the handler
                    // may start another pay, which will bind again.
                    isPaying = false;
                    iRemoteService.unregisterCallback(mCallback);
                    iRemoteService = null;
                    context.unbindService(myConnection);
                    Message message = new Message();
                    message.obj = result;
                    handler.sendMessage(message);
                } catch (Exception e) {
                    e.printStackTrace();
                    isPaying = false;
                    // Unbinds only when a binder was obtained.
                    if (iRemoteService != null) {
                        iRemoteService = null;
                        context.unbindService(myConnection);
                    }
                    Message message = new Message();
                    message.obj = e.toString();
                    handler.sendMessage(message);
                }
            }
        }).start();
        return true;
    }

    private ServiceConnection myConnection = new ServiceConnection() {
        @Override
        public void onServiceDisconnected(ComponentName name) {
            iRemoteService =null;
        }

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            synchronized (lock) {
                // asInterface yields the local object or a Proxy, depending on the process.
                iRemoteService = IRemoteService.Stub.asInterface(service);
                //通知的pay线程可以继续操作
                lock.notify();
            }
        }
    };

    private IRemoteServiceCallback mCallback = new IRemoteServiceCallback.Stub() {
        @Override
        public void startActivity(String packageName, String className, RequestModel request) throws RemoteException {
            // Opens the class the service names in the given package, passing the request as the
            // parcelable extra "requestInfo".
            Intent intent = new Intent(Intent.ACTION_MAIN, null);
            intent.putExtra("requestInfo", request);
            intent.setClassName(packageName, className);
            context.startActivity(intent);
        }
    };
}
