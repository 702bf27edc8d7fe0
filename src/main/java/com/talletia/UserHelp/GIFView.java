package com.talletia.UserHelp;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;
import android.util.Log;
import android.view.KeyEvent;
import android.widget.ImageView;

import java.io.IOException;
import java.io.InputStream;

/**
 * Shows a raw image resource. A GIF is decoded once, then a worker thread posts REFRESH at frame
 * pace. Any other image is set directly.
 */
public class GIFView extends ImageView  implements Runnable {
	
    private final static String TAG = "GifView";
    private static final int DEFAULT_DELAY = 200;
    private GIFDecoder mDecoder;
    private Bitmap mFrame;
    private boolean mIsGif;
    private ImageView mGifView;
    public Handler mRefreshHandler;
    private static final int REFRESH = 1;
    private volatile Thread mThread;
    private volatile boolean mIsPlaying = false;
    private int mImageId;
    private int mGIFCount;
    private PowerManager.WakeLock mWakeLock;
    Context mContext;
    public GIFView(Context context, int imageId) {
        super(context);
        mContext = context;
        mImageId = imageId;
        try {
            InputStream is = mContext.getResources().openRawResource(mImageId);
  

            if (is != null) {
               
            	// The mark lets reset rewind the stream after isGIF reads it, so the decoder
            	// starts from the beginning.
            	is.mark(0);
                mIsGif = GIFDecoder.isGIF(is);

                // Reset the stream after isGIF() has read from it
               
                is.reset();

            	
                if (mIsGif) {
                   
                    createGifView(is);
                } else {
                	
                    this.setImageResource(mImageId);
                    is.close();

                }
               
            }
           
        } catch (IOException e) {
            e.printStackTrace();
        }

    }
    /**
     * 创建GIF图片
     * @param gifstream
     */
    public void createGifView(InputStream gifstream) {
        try {
    	    mGifView = this;
            newGIFView(gifstream);
           if (gifstream != null) {
                try {
                	gifstream.close();
                } catch (IOException e) {
                    if (LOCAL_LOGV) Log.e("GIFView", e.getMessage(), e);
                }
            }
           // The first frame is shown only if the decoder produced frames.
           if (mGIFCount > 0) {
               setImageBitmap(mFrame);
          }
        } catch (OutOfMemoryError e) {
            if (LOCAL_LOGV) Log.e(TAG, e.getMessage(), e);
        }
    }
    
    protected void destroyGifView() {
        if (mIsGif) {
            stopGIF();
            mDecoder.recycleFrame();
           
        }
    }
    private void newGIFView(InputStream gifstream) {
        mDecoder = new GIFDecoder();
        mDecoder.read(gifstream);

        // 初始化
        mGIFCount = mDecoder.getFrameCount();
        mFrame = mDecoder.getFrame(0);
    }
    
    public void startGIF() {
        if (mIsGif) {
            if (mRefreshHandler == null) {
                // The no-argument Handler binds to the calling thread's looper, so startGIF must
                // run on the UI thread. It draws the current frame, then advances, so views are
                // only touched there. A frame still queued after stopGIF or destroyGifView is dropped.
                mRefreshHandler = new Handler() {
                    @Override
                    public void handleMessage(Message msg) {
                        if (msg.what == REFRESH && mIsPlaying) {
                            mGifView.setImageBitmap(mFrame);
                            mFrame = mDecoder.next();
                        }
                    }
                };
            }
            
            // The flag prevents a second thread. stopGIF only clears it, so the loop ends after
            // its current sleep, as does a loop that a later startGIF has replaced.
            if (!mIsPlaying) {
                if (LOCAL_LOGV) Log.d(TAG, "startGIF");
                mThread = new Thread(this);
                mIsPlaying = true;
                mThread.start();
            }
        }
    }
    public void stopGIF() {
        if (mIsGif) {
            mIsPlaying = false;
            if (LOCAL_LOGV) Log.d(TAG, "stopGIF");
        }
    }
    public void run() {
        if (mIsPlaying) {
            while (mIsPlaying && mThread == Thread.currentThread()) {
                // 刷新视图
                mRefreshHandler.sendEmptyMessage(REFRESH);
                try {
                	// 如果图片解码器不为空，进行延时处理
                    if (mDecoder != null) {
                    	 int index = mDecoder.getFrameIndex();
                    	 // The pause is three times the frame delay, or 200 ms when that is not
                    	 // positive. For example, a delay of 10 gives 30 ms.
                    	 int delay = mDecoder.getDelay(index)*3;
                        if (delay <= 0) {
                        	delay = DEFAULT_DELAY;
                        }
                        
                        if(LOCAL_LOGV) Log.d(TAG, "delay="+delay);
                        // The first and last frames stay 1000 ms longer, so 30 becomes 1030.
                        if (index+1 == mDecoder.getFrameCount() || index == 0) {
                        	delay = delay +1000;
                        }
                      
                        Thread.sleep(delay);
                    }

                } catch (InterruptedException ie) {
                	if (LOCAL_LOGV) Log.d(TAG,"Unexpected InterruptedException.", ie);
                } catch (ArrayIndexOutOfBoundsException ae) {
                	//出现multi-anim动画不能显示的异常时，延时设定为默认的DEFAULT_DELAY毫秒
                	try {
                        Thread.sleep(DEFAULT_DELAY);
                    } catch (InterruptedException ie) {
                        Log.e(TAG,"Unexpected InterruptedException.", ie);
                    }
                }
            }
        }
    }
    
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
		switch (keyCode) {
		// 点击返回按钮
		case KeyEvent.KEYCODE_BACK:
			// 如果是GIF图片，关闭线程
            if (mIsGif) {
                stopGIF();
            }
			break;
		}

		return super.onKeyDown(keyCode, event);
	}
// 电源锁

    private synchronized void createWakeLock() {
        // Create a new wake lock if we haven't made one yet.
        if (mWakeLock == null) {
            PowerManager pm = (PowerManager)mContext.getSystemService(Context.POWER_SERVICE);
            mWakeLock = pm.newWakeLock(PowerManager.FULL_WAKE_LOCK, "MMS showGIFActivity");
            // In non-counted mode one release undoes any number of acquires.
            mWakeLock.setReferenceCounted(false);
        }
    }

    private void acquireWakeLock() {
        // It's okay to double-acquire this because we are not using it
        // in reference-counted mode.
        if (mWakeLock != null) {
            // createWakeLock must have run first, because acquire is called without a null check.
            releaseWakeLock();
        }
        mWakeLock.acquire();
    }

    private void releaseWakeLock() {
        // Don't release the wake lock if it hasn't been created and acquired.
        if (mWakeLock != null && mWakeLock.isHeld()) {
            mWakeLock.release();
        }
    }
  
    private static final boolean LOCAL_LOGV = true;
    
}
