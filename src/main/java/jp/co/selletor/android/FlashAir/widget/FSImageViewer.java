/*
 * Image view that draws one bitmap through its own Matrix, with pinch to zoom, drag to pan, double
 * tap to refit and single tap to notify a listener. Touch events feed a ScaleGestureDetector and a
 * GestureDetector whose listeners call scale and translate; these clamp the change and update the
 * edge flags that canScroll reports to an enclosing FSViewPager. calculateParameters derives the
 * zoom limits from the view and bitmap sizes and must run before initMatrix, which centres the
 * image at the minimum scale.
 */
package jp.co.selletor.android.FlashAir.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.widget.ImageView;

import java.lang.ref.WeakReference;
import java.util.BitSet;

import jp.co.selletor.android.FlashAir.FSUiCommon;

/**
 * FlashAirアプリ（仮）独自の画像ビュー
 * 
 *
 */
public class FSImageViewer extends ImageView implements FSViewPager.CanScroll {

	public interface OnTouchEventListener {
		void onImageTouch(MotionEvent e);
	}
	
	public final static int EDGE_LEFT = 1;
	public final static int EDGE_RIGHT = 2;

	/** 表示対象でデコード処理をしたBitmap画像 */
	private Bitmap mBitmapImage = null;
	/** Viewに対するイメージの状態を保持するMatrix */
	private Matrix mMatrix = new Matrix();
	/** 縮小率の下限値 */
	private float mMinScale = 0.1f;
	/** 拡大率の上限値 */
	private float mMaxScale = 5.0f;
	/** 現在のMatrixに対する現在の表示状態を表す状態フラグ */
	private BitSet mEdgeFlags = new BitSet();

	/** ScaleGestureDetectorが検知したジェスチャーをViewへ反映するもの */
	private ScaleGestureDetector mScaleGestureDetector;
	/** GestureDetectorが検知したジェスチャーをViewへ反映するもの */
	private GestureDetector mGestureDetector;
	
	/**
	 * Held weakly, so the view does not keep the listener alive; the caller must keep its own
	 * reference or single taps stop being delivered.
	 */
	private WeakReference<OnTouchEventListener> mEventListener = null;

	/** onScrollのMotionEventを保持するオブジェクトを生成 */
	private final GestureDetector.OnGestureListener mGestureListener = new GestureDetector.SimpleOnGestureListener(){
		/** ジェスチャー処理中かどうか
		 */
		private boolean isDragging = false;

		@Override
		public boolean onSingleTapConfirmed(MotionEvent e) {
			if (mEventListener != null) {
				if (mEventListener.get() != null) {
					mEventListener.get().onImageTouch(e);
				}
			}
			return true;
		}

		@Override
		public boolean onDoubleTap(MotionEvent e) {
			initMatrix();
			invalidate();
			return true;
		}

		@Override
		public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX,
				float distanceY) {
			// The distances are the previous position minus the current one, so they are negated
			// to move the image with the finger.
			translate(-distanceX, -distanceY);
			invalidate();
			return true;
		}
	};

	/** onScaleのMotionEventを保持するオブジェクトを生成 */
	private final ScaleGestureDetector.OnScaleGestureListener mScaleGestureListener =
			new ScaleGestureDetector.SimpleOnScaleGestureListener(){
		/** ジェスチャー処理中かどうか
		 */
		private boolean isScaling = false;

		@Override
		public boolean onScaleBegin(ScaleGestureDetector detector) {
			if(!isScaling){
				isScaling = true;
				// The first factor is applied at gesture start too; isScaling lets onScale act
				// only between a begin and its end.
				scale(detector.getScaleFactor(), detector.getFocusX(), detector.getFocusY());
				invalidate();
				return true;
			}else{
				return false;
			}
		}

		@Override
		public boolean onScale(ScaleGestureDetector detector) {
			if(isScaling) {
				scale(detector.getScaleFactor(), detector.getFocusX(), detector.getFocusY());
				invalidate();
				return true;
			}else{
				return false;
			}
		}

		@Override
		public void onScaleEnd(ScaleGestureDetector detector) {
			if(isScaling) {
				isScaling = false;
			}
		}
	};


	public FSImageViewer(Context context) {
		super(context);
		init(context);
	}

	public FSImageViewer(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	public FSImageViewer(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		init(context);
	}

	/**
	 * 初期化
	 * @param context Context
	 */
	private void init(Context context) {
		mGestureDetector = new GestureDetector(context, mGestureListener);
		mScaleGestureDetector = new ScaleGestureDetector(context, mScaleGestureListener);
	}

	/**
	 * X軸、Y軸への平行移動（引数は相対値）
	 * @param x X軸の移動量
	 * @param y Y軸の移動量
	 */
	private void translate(float x, float y) {

		// Index 0 is the x scale, kept equal to the y scale because only uniform scaling is
		// applied; 2 is the x offset and 5 the y offset.
		float[] values = new float[9];
		mMatrix.getValues(values);

		float scale = values[0];

		// When the scaled image is wider than the view, the offset may range from flush right to
		// flush left; otherwise min and max both equal the centred offset, which locks it. E.g.
		// view 1000 and bitmap 2000 at scale 1 give minX -1000 and maxX 0, while a scaled width of
		// 600 gives minX = maxX = 200.
		float minX = Math.min((getWidth() - mBitmapImage.getWidth() * scale) / 2, getWidth() - mBitmapImage.getWidth() * scale);
		float maxX = Math.max((getWidth() - mBitmapImage.getWidth() * scale) / 2, 0);
		float minY = Math.min((getHeight() - mBitmapImage.getHeight() * scale) / 2, getHeight() - mBitmapImage.getHeight() * scale);
		float maxY = Math.max((getHeight() - mBitmapImage.getHeight() * scale) / 2, 0);

		if (values[2] + x > maxX) {
			x = maxX - values[2];
		} else if (values[2] + x < minX) {
			x = minX - values[2];
		}

		if (values[5] + y > maxY) {
			y = maxY - values[5];
		} else if (values[5] + y < minY) {
			y = minY - values[5];
		}

		mMatrix.postTranslate(x, y);

		// 各エッジに到達しているかのフラグを設定する。
		mEdgeFlags.clear();
		if (values[2] == maxX) {
			mEdgeFlags.set(EDGE_LEFT);
		}
		if (values[2] == minX) {
			mEdgeFlags.set(EDGE_RIGHT);
		}
	}

	/**
	 * 中心点を指定しての拡大・縮小（引数は相対値）
	 * @param scaleFactor 拡大縮小率
	 * @param px 拡大・縮小の中心X座標
	 * @param py 拡大・縮小の中心Y座標
	 */
	private void scale(float scaleFactor, float px, float py) {

		float[] values = new float[9];
		mMatrix.getValues(values);

		if (values[0] * scaleFactor < mMinScale) {
			// The factor is replaced by one that lands exactly on the limit. E.g. current 0.5,
			// minimum 0.4, requested 0.5: the result 0.25 is too small, so the factor becomes 0.4
			// / 0.5 = 0.8. The 1e-6 floor avoids dividing by a zero scale.
			scaleFactor= mMinScale / Math.max((float)1e-6, values[0]);
		} else if (values[0] * scaleFactor > mMaxScale) {
			scaleFactor= mMaxScale / Math.max((float)1e-6, values[0]);
		}

		mMatrix.postScale(scaleFactor, scaleFactor, px, py);

		// 各エッジに到達しているかのフラグを新しい倍率で設定する。
		mMatrix.getValues(values);
		float scaledWidth = mBitmapImage.getWidth() * values[0];
		mEdgeFlags.clear();
		// Scaling about (px, py) also shifts the offset, so the re-read offset is checked against
		// the same bounds translate uses; >= and <= are used because a scaled offset rarely hits a
		// bound exactly.
		if (values[2] >= Math.max((getWidth() - scaledWidth) / 2, 0)) {
			mEdgeFlags.set(EDGE_LEFT);
		}
		if (values[2] <= Math.min((getWidth() - scaledWidth) / 2, getWidth() - scaledWidth)) {
			mEdgeFlags.set(EDGE_RIGHT);
		}
	}

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		initMatrix();
		invalidate();
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		calculateParameters();
		initMatrix();
		invalidate();
	}

	/**
	 * 表示対象の画像データを設定する
	 * @param bitmap
	 */
	public void setImage(Bitmap bitmap) {
		setImageDrawable(null);
		if (mBitmapImage != null) {
			if (!FSUiCommon.isOwnedImage(mBitmapImage)) {
				mBitmapImage = null;
			}
		}
		if (bitmap != null) {
			mBitmapImage = bitmap;
			calculateParameters();
			initMatrix();
			invalidate();
		}
	}

	private void calculateParameters() {
		if (mBitmapImage != null) {
			// The minimum is the largest scale at which the whole bitmap fits, and the maximum is
			// five times that. E.g. view 1000x800 and bitmap 2000x1000 give 0.5 and 0.8, so the
			// minimum is 0.5 and the maximum 2.5.
			float minScaleX = (float) getWidth() / mBitmapImage.getWidth();
			float minScaleY = (float) getHeight() / mBitmapImage.getHeight();

			mMinScale = Math.min(minScaleX, minScaleY);
			mMaxScale = mMinScale * 5;
		}
	}

	/**
	 * Viewに対しての画像をフィットさせるように調整する（上下／左右の中央揃え）
	 * AutoRotationの判定が行いにくいため、publicで設定
	 */
	public void initMatrix() {
		mMatrix.reset();
		if (mBitmapImage != null) {
			float translateX = (getWidth() - mBitmapImage.getWidth() * mMinScale) / 2;
			float translateY = (getHeight() - mBitmapImage.getHeight() * mMinScale) / 2;

			mMatrix.postScale(mMinScale, mMinScale);
			mMatrix.postTranslate(translateX, translateY);

			// 各エッジに到達しているかのフラグを設定する。
			mEdgeFlags.clear();
			// At the fit scale the image is no wider than the view, so both edges count as reached
			// and canScroll returns false.
			mEdgeFlags.set(EDGE_LEFT);
			mEdgeFlags.set(EDGE_RIGHT);
		}
	}

	public void setOnTouchEventListener(OnTouchEventListener listener) {
		mEventListener = new WeakReference<OnTouchEventListener>(listener);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		if (mBitmapImage != null) {
			canvas.drawBitmap(mBitmapImage, mMatrix, null);
		}
	}

	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		mMatrix.reset();
	}

	/*
	 * setImageDrawabaleでリソースを設定しないとタッチキャプチャできないため
	 * はじいてsuperのメソッドを呼ぶ。
	 */
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (mBitmapImage == null) {
			return super.onTouchEvent(event);
		}
		
		// The non-short-circuit | passes every event to all three handlers; with || a true result
		// from the scale detector would hide the event from the gesture detector and the base
		// view.
		return mScaleGestureDetector.onTouchEvent(event) | mGestureDetector.onTouchEvent(event)
				| super.onTouchEvent(event);
	}

	/* (非 Javadoc)
	 * @see FSViewPager.CanScroll#canScroll(int)
	 */
	@Override
	public boolean canScroll(int direction) {
		// Returns false only while both edge flags are set, i.e. the image fits horizontally, and
		// true otherwise, whatever the direction.
		return (mEdgeFlags.get(EDGE_LEFT) && mEdgeFlags.get(EDGE_RIGHT)) ? false : true;
	}
}
