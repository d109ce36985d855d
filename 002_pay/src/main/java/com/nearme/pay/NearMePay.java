/*
 * Runs one payment at a time through a remote service in the BaseParams.APP_PACKAGENAME package.
 * pay() binds if needed; a worker thread then waits on lock until myConnection stores the proxy,
 * registers mCallback, calls the remote pay and posts the returned string to the caller's Handler
 * as Message.obj. After each payment the proxy is cleared and the service unbound, so every call
 * binds afresh.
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

import com.nearme.pay.install.BaseParams;

/**
 * Binds to the NearMePay service and lets developers pay for their products
 * through it.
 */
public class NearMePay {
	private Context context;
	private IRemoteService iRemoteService=null;
	/**
	 * Shared monitor: the worker thread waits on it and onServiceConnected notifies it.
	 */
	private Integer lock = 99999;
	private boolean isPaying=false; //if this.pay() is calling...
	
	public NearMePay (Context c){
		this.context=c;
	}
	
	/**
	 * Returns false at once while a payment is still running, and true once the worker starts; the
	 * actual result arrives later through handler.
	 */
	public boolean pay(final RequestModel requestModel,final Handler handler) throws ServiceException{
		if(isPaying){
			return false;
		}
		isPaying=true;
		if(iRemoteService==null){
			Intent intent =new Intent(IRemoteService.class.getName()).setPackage(BaseParams.APP_PACKAGENAME);
			boolean isConnected=context.bindService(intent, myConnection,Context.BIND_AUTO_CREATE);
			if(! isConnected){
				context.unbindService(myConnection);
				isPaying=false;
				throw new ServiceException("Unable to bind NearMePay's service...");
			}
		}
		new Thread(new Runnable(){
			@Override
			public void run() {
				String result=null;
				try {
					// wait until the service connection has been established
					synchronized(lock){
						// Checked under the lock so that a connection made before the worker got
						// here skips the wait instead of missing the notify.
						if(iRemoteService==null){
							lock.wait();
						}
					}
					// Registered first so the service can call startActivity during the payment.
					iRemoteService.registerCallback(mCallback);
					result=iRemoteService.pay(requestModel);
					isPaying=false;
					iRemoteService.unregisterCallback(mCallback);
					iRemoteService=null;
					context.unbindService(myConnection);
					Message m=new Message();
					m.obj=result;
					handler.sendMessage(m);
				} catch (Exception e) {
					isPaying=false;
					if(iRemoteService!=null){
						iRemoteService=null;
						context.unbindService(myConnection);
					}
					Message m=new Message();
					// Failures still deliver JSON of the usual shape, with pay_result "fail" and
					// every other field empty.
					m.obj="{\"sign\":\"\",\"partner_id\":\"\",\"product_totle_fee\":\"\",\"product_describe\":\"\",\"packageName\":\"\",\"product_count\":\"\",\"pay_result\":\"fail\",\"product_name\":\"\",\"notify_url\":\"\",\"pay_status\":\"\",\"partner_order\":\"\"}";
					handler.sendMessage(m);
				}
			}
		}).start();
		
		return true;
	}
	
	private ServiceConnection myConnection = new ServiceConnection(){
		public void onServiceConnected(ComponentName className,
				IBinder boundService) {
			synchronized(lock){
				iRemoteService = IRemoteService.Stub
						.asInterface(boundService);
				lock.notify();
			}
		}
		public void onServiceDisconnected(ComponentName className) {
			iRemoteService = null;
		}
	};
	
	private IRemoteServiceCallback mCallback = new IRemoteServiceCallback.Stub(){
		public void startActivity(String packageName,String className,RequestModel requestModel)throws RemoteException{
			Intent intent=new Intent(Intent.ACTION_MAIN, null);
			intent.putExtra("requestInfo", requestModel);
			intent.setClassName(packageName, className);
			context.startActivity(intent);
		}
	};
}
