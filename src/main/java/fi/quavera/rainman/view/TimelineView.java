/*
 * A SeekBar that maps a time span to progress in whole minutes and draws its own bar. The bar
 * shows a past part and a forecast part split at the current clock time, shaded slots for loaded
 * times, step dividers, hour labels and a thumb. setLimits sets minTime, maxTime and the progress
 * maximum, and getTime and setTime convert between progress and milliseconds from minTime.
 * onSizeChanged computes barRect, which getXForTime uses to turn timestamps into pixels. A touch
 * far from the thumb calls the step listener instead of dragging. The view registers itself as its
 * own SeekBar listener and passes the events on to the caller's listener.
 */
package fi.quavera.rainman.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.widget.SeekBar;

import fi.quavera.rainman.R;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.Locale;
import java.util.Vector;

public class TimelineView extends SeekBar implements SeekBar.OnSeekBarChangeListener {

	/**
	 * Listener interface for stepping the time forward or backward when the bar is touched
	 * away from the thumb.
	 */
	public static interface OnStepListener {
		public void onStepForward();
		public void onStepBackward();
	}

	/**
	 * Bounds of the span in the same milliseconds as System.currentTimeMillis. Progress 0 is
	 * minTime, and each progress unit is one minute after it.
	 */
	private long minTime;
	private long maxTime;
	/**
	 * Also sets the width of each loaded slot and the spacing of the dividers, and from one hour
	 * up it sets the label spacing.
	 */
	private long timeStep = 60 * MS_IN_MINUTE; // steps are 1h by default
	private Paint history;
	private Paint future;
	private Paint loadedHistory;
	private Paint loadedFuture;
	private Paint frame;
	private Paint line;
	private Paint stepDivider;
	private Paint timeLabels;
	/**
	 * The bar area between the end-cap bitmaps, set in onSizeChanged. It is null until the first
	 * layout, and getXForTime returns 0 until then.
	 */
	private RectF barRect;
	private Bitmap barLeft;
	private Bitmap barRight;
	private Bitmap thumb;
	private int barTop;
	private int barHeight;
	private int barBottom;
	/**
	 * Each entry is the centre of a slot one step wide that is drawn as loaded.
	 */
	private Vector<Long> loadedTimes;
	private Vector<Long> timesToDrawLinesFrom;
	private OnSeekBarChangeListener listener;
	private OnStepListener steppingListener;
	/**
	 * Cached labels. Null means the next onDraw rebuilds them from the current bar width, limits
	 * and step.
	 */
	private ArrayList<TimeLabel> labelsForTimes = null;
	private SimpleDateFormat hoursMinsFormat = new SimpleDateFormat("HH:mm", Locale.getDefault());
	/**
	 * Lets the 32-unit touch threshold grow with density: at density 2 it is 64 px.
	 */
	private double dpiScale;
	/**
	 * Stays true from a down event that caused a step until the matching up or cancel, so the rest
	 * of that gesture never moves the thumb.
	 */
	private boolean touchDisabled = false;

	private static final int MS_IN_MINUTE = 60 * 1000;

	public TimelineView(Context context) {
		this(context, null);
	}

	public TimelineView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public TimelineView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);

		setLayerType(LAYER_TYPE_SOFTWARE, null);

		dpiScale = getResources().getDisplayMetrics().density;

		history = new Paint();
		history.setShader(loadResourceAsShader(R.drawable.aikajana_normal_bg));
		history.setStyle(Paint.Style.FILL);

		future = new Paint();
		future.setShader(loadResourceAsShader(R.drawable.aikajana_forecast_bg));
		future.setStyle(Paint.Style.FILL);

		line = new Paint();
		line.setColor(Color.BLACK);
		line.setStrokeWidth(0);

		frame = new Paint();
		frame.setColor(Color.BLACK);
		frame.setStrokeWidth(2);
		frame.setStyle(Paint.Style.STROKE);

		loadedFuture = new Paint();
		loadedFuture.setShader(loadResourceAsShader(R.drawable.aikajana_forecast_loaded));
		loadedFuture.setStrokeWidth(0);
		loadedFuture.setStyle(Paint.Style.FILL);

		loadedHistory = new Paint();
		loadedHistory.setShader(loadResourceAsShader(R.drawable.aikajana_normal_loaded));
		loadedHistory.setStrokeWidth(0);
		loadedHistory.setStyle(Paint.Style.FILL);

		timeLabels = new Paint();
		timeLabels.setColor(Color.GRAY);
		timeLabels.setTextAlign(Paint.Align.LEFT);

		stepDivider = new Paint();
		stepDivider.setColor(Color.BLACK);
		stepDivider.setStyle(Paint.Style.STROKE);
		stepDivider.setStrokeWidth(0);

		barLeft = loadResourceAsBitmap(R.drawable.aikajana_bg_left);
		barRight = loadResourceAsBitmap(R.drawable.aikajana_bg_right);
		thumb = loadResourceAsBitmap(R.drawable.aikajana_handle);

		// Uses the super method because the override only stores the caller's listener. The view
		// itself stays the SeekBar's real listener.
		super.setOnSeekBarChangeListener(this);

		loadedTimes = new Vector<Long>();
		timesToDrawLinesFrom = new Vector<Long>();

		setBackgroundColor(Color.TRANSPARENT);
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);

		// The left cap's height is the bar height, and the bar is centred vertically in the view.
		barHeight = barLeft.getHeight();
		barTop = (h - barHeight)/2;
		barBottom = barTop + barHeight;

		int halfWidthOfThumb = thumb.getWidth() / 2;
		// Each side is inset by the larger of its cap width and half the thumb width. This keeps
		// the caps outside barRect and keeps a thumb at either end inside the view. For example, a
		// 20 px cap and a 50 px thumb give a 25 px inset.
		int paddingLeft = barLeft.getWidth() > halfWidthOfThumb ? barLeft.getWidth() : halfWidthOfThumb;
		int paddingRight = barRight.getWidth() > halfWidthOfThumb ? barRight.getWidth() : halfWidthOfThumb;
		barRect = new RectF(paddingLeft, barTop, w - paddingRight, barBottom);

		// Label positions depend on the bar width, so they must be rebuilt.
		labelsForTimes = null;
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent event) {
		boolean result = false;
		// The mask strips the pointer-index bits, so multi-touch actions compare as plain actions.
		int action = event.getAction() & MotionEvent.ACTION_MASK;
		if (action == MotionEvent.ACTION_DOWN) {
			int x = getXForTime(getTime());
			float eventX = event.getX();
			// touches far from the thumb step the time instead of dragging
			if (Math.abs(x - eventX) > 32 * dpiScale) {
				touchDisabled = true;
				// A touch right of the thumb steps forward, and a touch left of it steps backward.
				if (x - eventX < 0) {
					if (steppingListener != null) {
						steppingListener.onStepForward();
					}
				} else {
					if (steppingListener != null) {
						steppingListener.onStepBackward();
					}
				}
			}
		} else if (touchDisabled) {
			if ((action == MotionEvent.ACTION_UP) || (action == MotionEvent.ACTION_CANCEL)) {
				touchDisabled = false;
				return result;
			}
		}

		result = super.dispatchTouchEvent(event);

		return result;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Consuming the event keeps the rest of the gesture coming here while the progress stays
		// unchanged.
		if (touchDisabled) {
			return true;
		} else {
			return super.onTouchEvent(event);
		}
	}

	@Override
	protected synchronized void onDraw(Canvas canvas) {
		// The current time splits the bar into history and forecast, and it picks the paint for
		// each loaded slot.
		long currentTime = System.currentTimeMillis();

		if (isEnabled()) {
			canvas.drawColor(Color.TRANSPARENT);
			int h = getHeight();
			float x0 = getXForTime(getTime());

			// Drawing moves to the bar's top and is clipped to its rectangle, so slots at the
			// span's edges are cut off at the bar ends.
			canvas.save();
			canvas.translate(0, barRect.top);
			canvas.clipRect(barRect.left, 0, barRect.right, barRect.height());

			canvas.drawRect(barRect.left, 0, getXForTime(currentTime), barHeight, history);
			canvas.drawRect(getXForTime(currentTime), 0, barRect.right, barHeight, future);

			long startTime = System.currentTimeMillis();
			for (Long loadedTime : loadedTimes) {
				// A slot is one step wide and centred on the loaded time. With a 1 h step, a time
				// of 12:00 covers 11:30 to 12:30.
				int startX = getXForTime(loadedTime - (timeStep / 2));
				int endX = getXForTime(loadedTime + (timeStep / 2));
				Paint loadedPaint = loadedTime > currentTime ? loadedFuture : loadedHistory;
				canvas.drawRect(startX, 0, endX, barRect.height(), loadedPaint);
			}
			Log.d("TimelineLoadedTimes", (System.currentTimeMillis() - startTime) + "ms");
			canvas.restore();

			// The caps are drawn after restore, outside the clip, just beyond barRect's left and
			// right edges.
			canvas.drawBitmap(barLeft, barRect.left - barLeft.getWidth(), barTop, null);
			canvas.drawBitmap(barRight, barRect.right, barTop, null);

			startTime = System.currentTimeMillis();
			if (timeStep < 5 * MS_IN_MINUTE) {
				// too frequent steps, not drawing them
			} else {
				// finding the first round number to draw the step dividers using the timeStep as the step
				long currentStepTime = minTime + timeStep / 2;
				// Dividers fall halfway between multiples of the step counted from the epoch, and
				// the first one comes strictly after minTime. With a 60 min step and minTime at
				// 10:20, 10:50 rounds down to 10:00, and adding 30 min gives 10:30.
				long firstTimestamp = currentStepTime / timeStep * timeStep + timeStep / 2;
				// The count of dividers before maxTime sets the array size. From 10:30 to a
				// maxTime of 13:00 it is 150/60 + 1 = 3, which gives dividers at 10:30, 11:30 and
				// 12:30.
				int stepsBeforeOverflow = (int) ((maxTime - firstTimestamp) / timeStep) + 1;

				if (stepsBeforeOverflow <= 0) {
					// not enough time elapsing
				} else if (stepsBeforeOverflow >= 128) {
					// too many steps, not drawing them
				} else {
					// Four floats per divider: x, top, x, bottom. These are view coordinates,
					// because the bar translation was restored.
					float[] linesXYs = new float[stepsBeforeOverflow * 4];
					// drawing the step markers using the float[] and a single call instead of individual drawLine()
					int idx = 0;
					for (currentStepTime = firstTimestamp;
							currentStepTime < maxTime;
							currentStepTime += timeStep) {
						float xforTime = getXForTime(currentStepTime);
						linesXYs[idx++] = xforTime;
						linesXYs[idx++] = barTop;
						linesXYs[idx++] = xforTime;
						linesXYs[idx++] = barBottom;
					}
					canvas.drawLines(linesXYs, stepDivider);
				}
			}
			Log.d("TimelineDividers", (System.currentTimeMillis() - startTime) + "ms");

			if (labelsForTimes == null) {
				labelsForTimes = new ArrayList<TimeLabel>();
				// The width of a five-character string plus a 40 px margin estimates the space one
				// label needs.
				float maxLabelWidth = timeLabels.measureText("00000") + 40;
				// Labels fall on whole hours, or on whole steps when the step is longer than an
				// hour.
				long labelAccuracy = timeStep < 60 * MS_IN_MINUTE ? 60 * MS_IN_MINUTE : timeStep;
				// The first label time is the first multiple strictly after minTime, and the last
				// is the last multiple at or before maxTime. With 1 h multiples, 10:20 to 16:45
				// gives 11:00 and 16:00.
				long firstMillisToStartDrawing = minTime - minTime % labelAccuracy + labelAccuracy;
				long lastMillisToStartDrawing = maxTime - maxTime % labelAccuracy;
				int availableX = getXForTime(lastMillisToStartDrawing) - getXForTime(firstMillisToStartDrawing);
				// When no label fits, the list stays empty but not null, so it is not retried
				// until something clears it.
				int maxLabels = (int) (availableX / maxLabelWidth);
				if (maxLabels > 0) {
					// The span is split into maxLabels gaps, rounded up to a multiple of
					// labelAccuracy. From 11:00 to 16:00 with 3 labels, 100 min becomes 120 min,
					// which gives labels at 11:00, 13:00 and 15:00.
					long millisBetweenLabels = (lastMillisToStartDrawing - firstMillisToStartDrawing) / maxLabels;
					millisBetweenLabels += millisBetweenLabels % labelAccuracy == 0 ? 0 : labelAccuracy - millisBetweenLabels % labelAccuracy;

					for (int i = 0; i < maxLabels; ++i) {
						long timeOfLabel = firstMillisToStartDrawing + i * millisBetweenLabels;
						// The rounded-up spacing can carry the last labels past the bar's end.
						if (timeOfLabel > lastMillisToStartDrawing) {
							break;
						}
						// SimpleDateFormat formats the label in the device's default time zone.
						String label = hoursMinsFormat.format(new Date(timeOfLabel));
						labelsForTimes.add(new TimeLabel(label, timeOfLabel));
					}
				}
			}

			// Each label gets a tick from the bar bottom to the view bottom, and its text baseline
			// sits at the view bottom.
			for (TimeLabel t : labelsForTimes) {
				int x = getXForTime(t.time);
				canvas.drawLine(x, barBottom, x, h, line);
				float labelWidth = timeLabels.measureText(t.text);
				// Text is centred on the tick unless half of it would cross a view edge; then it
				// is anchored to that side. The one shared Paint is set again for each label.
				if (labelWidth/2 > x) {
					// too close to left side
					timeLabels.setTextAlign(Paint.Align.LEFT);
				} else if ((x + labelWidth/2) > getWidth()) {
					// too close to right side
					timeLabels.setTextAlign(Paint.Align.RIGHT);
				} else {
					// no align needed, default
					timeLabels.setTextAlign(Paint.Align.CENTER);
				}
				canvas.drawText(t.text, x, h, timeLabels);
			}

			// The thumb is centred on the current time's x and on the bar's vertical middle.
			float thumbLeft = x0 - thumb.getWidth() / 2;
			float thumbTop = barTop + barHeight / 2 - thumb.getHeight() / 2;
			canvas.drawBitmap(thumb, thumbLeft, thumbTop, null);
		} else {
			// When disabled, only a plain history fill and the caps are drawn, with no slots,
			// labels or thumb.
			canvas.save();
			canvas.translate(0, barRect.top);
			canvas.clipRect(barRect.left, 0, barRect.right, barRect.height());
			canvas.drawRect(barRect.left, 0, barRect.right, barHeight, history);
			canvas.restore();

			canvas.drawBitmap(barLeft, barRect.left - barLeft.getWidth(), barTop, null);
			canvas.drawBitmap(barRight, barRect.right, barTop, null);
		}
	}

	@Override
	public void setOnSeekBarChangeListener(OnSeekBarChangeListener l) {
		// Only stores the caller's listener, so the registration made in the constructor stays in
		// place.
		listener = l;
	}

	public void setOnStepListener(OnStepListener l) {
		steppingListener = l;
	}

	public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
		if (listener != null) {
			listener.onProgressChanged(seekBar, progress, fromUser);
		}

		// Redraws so the thumb follows every progress change, including ones set in code.
		postInvalidate();
	}

	public void onStartTrackingTouch(SeekBar seekBar) {
		if (listener != null) {
			listener.onStartTrackingTouch(seekBar);
		}
	}

	public void onStopTrackingTouch(SeekBar seekBar) {
		if (listener != null) {
			listener.onStopTrackingTouch(seekBar);
		}
	}

	public int getXForTime(long timestamp) {
		if (maxTime <= 0 || barRect == null) return 0;
		// A linear map over the bar width. With a bar from 20 to 420 px and a span of 10:00 to
		// 14:00, 11:00 maps to 20 + 400 × 1/4 = 120. Times outside the span map outside the bar.
		return (int) barRect.left + (int) (barRect.width() * (timestamp - minTime) / (maxTime - minTime));
	}

	public void clearLoadedTimes() {
		loadedTimes.clear();
		invalidate();
	}

	public void addLoadedTime(Long time) {
		loadedTimes.add(time);
		invalidate();
	}

	public void addLoadedTimes(ArrayList<Long> times) {
		loadedTimes.addAll(times);
		// Sorts after a bulk add, while addLoadedTime appends without sorting.
		Collections.sort(loadedTimes);
		invalidate();
	}

	public void clearTimesToDrawLinesFrom() {
		timesToDrawLinesFrom.clear();
		invalidate();
	}

	public void addTimeToDrawLineFrom(Long time) {
		timesToDrawLinesFrom.add(time);
		invalidate();
	}

	public void setLimits(long minimumTimestamp, long maximumTimestamp) {
		minTime = minimumTimestamp;
		maxTime = maximumTimestamp;
		Log.d("TimelineView", "Span set " + (((maxTime - minTime) / MS_IN_MINUTE) / 60) + "h");
		// Progress counts whole minutes, so the maximum is the span in minutes, truncated. 10:00
		// to 13:30 gives 210.
		setMax((int) ((maxTime - minTime) / MS_IN_MINUTE));
		// The old progress is read against the new minTime and then clamped into the new span.
		long time = getTime();
		if (time < minTime) {
			setTime(minTime);
		} else if (time > maxTime) {
			setTime(maxTime);
		}
		labelsForTimes = null;
	}

	public void setTimeStep(long ms) {
		timeStep = ms;
		// Label alignment depends on the step.
		labelsForTimes = null;
		invalidate();
	}

	public Long getTime() {
		// Turns minutes back into milliseconds, so results are always minTime plus whole minutes.
		return minTime + (long) getProgress() * MS_IN_MINUTE;
	}

	public void setTime(Long timestamp) {
		long adjustedTimestamp = timestamp;

		if (timestamp < minTime) {
			Log.w("TimelineView", "set time before the first allowed time, setting to minTime instead");
			adjustedTimestamp = minTime;
		} else if (timestamp > maxTime) {
			Log.w("TimelineView", "set time after the last allowed time, setting to maxTime instead");
			adjustedTimestamp = maxTime;
		}
		int oldProgress = getProgress();
		// Truncates to whole minutes after minTime. With minTime at 10:00:00, 10:07:45 gives
		// progress 7, and getTime then reads 10:07.
		setProgress((int) ((adjustedTimestamp - minTime) / MS_IN_MINUTE));
		// Called directly only when the value is unchanged, because setProgress reports only a
		// change; listeners always see a set time once, with fromUser false.
		if (getProgress() == oldProgress) {
			onProgressChanged(this, getProgress(), false);
		}
	}

	private BitmapShader loadResourceAsShader(int res) {
		Bitmap b = loadResourceAsBitmap(res);
		BitmapShader shader = null;
		if (b != null) {
			// CLAMP extends the edge pixels past the bitmap instead of tiling it. A missing bitmap
			// leaves the shader null.
			shader = new BitmapShader(b, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
		}
		return shader;
	}

	private Bitmap loadResourceAsBitmap(int res) {
		BitmapDrawable bd = (BitmapDrawable)getResources().getDrawable(res);
		Bitmap b = bd.getBitmap();
		return b;
	}

	/**
	 * The cached labels are not cleared here. Spacing measured with the old size stays until the
	 * size, limits or step change.
	 */
	public void setMaxLabelSize(int size) {
		timeLabels.setTextSize(size);
	}

	/**
	 * Pairs the formatted text with the timestamp that sets its x, which is computed again on each
	 * draw from the current geometry.
	 */
	private class TimeLabel {
		String text;
		long time;

		public TimeLabel(String text, long time) {
			this.text = text;
			this.time = time;
		}
	}
}
