/*
 * Shows a full-screen loading overlay with an animated indicator, a "Now Loading" line whose dots
 * cycle every second, and a tips line that changes every five seconds or when tapped. The
 * constructor inflates the layout, sets fonts and sizes, and starts both timers. Each timer task
 * runs on a background timer thread and posts its change through handler, so the views are touched
 * only on the handler's thread. dotCount and tipIndex are the shared state behind the two text
 * lines, and stopTimers ends both cycles.
 */
package net.pelvitec.sevenfw;

import android.content.Context;
import android.graphics.Typeface;
import android.graphics.drawable.AnimationDrawable;
import android.os.Handler;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.File;
import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;

import jp.sammynet.next.ort.a0159.R;

public class LoadingView
	extends FrameLayout
{

	/**
	 * Both timers are daemon timers whose tasks only post work to handler, and stopTimers cancels
	 * them and sets the fields to null.
	 */
	private Timer animTimer;
	private Timer tipTimer;
	/**
	 * A Handler built with no arguments binds to the looper of the thread that constructs the
	 * view, so posted runnables run there.
	 */
	private Handler handler = new Handler();
	private Vector tips;
	private View loadingLayout;
	private TextView loadingText;
	private TextView tipsText;
	/**
	 * Kept in the range 1 to 3 and used as the number of dots after "Now Loading".
	 */
	private int dotCount;
	/**
	 * Index into tips, wrapped back to 0 when it reaches tips.size(), so with an empty list it is
	 * reset to 0 on each advance.
	 */
	private int tipIndex;

	public LoadingView(Context context, Vector tipsList, int x, int screenWidth, int screenHeight, float tips_text_size, float loading_text_size)
	{
		super(context);

		// The view is screenWidth by screenHeight pixels, shifted right by x within its parent
		// FrameLayout.
		FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(screenWidth, screenHeight);
		layoutParams.leftMargin = x;
		this.setLayoutParams(layoutParams);

		// ローディングの読み込み.
		LayoutInflater inflater = (LayoutInflater) context.getApplicationContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		loadingLayout = inflater.inflate(R.layout.loading_screen_layout, null);
		if (loadingLayout != null)
		{
			ImageView indicator = loadingLayout.findViewById(R.id.load_indicator);
			if (indicator != null)
			{
				indicator.setBackgroundResource(R.drawable.indicator_anim);
				AnimationDrawable anime = (AnimationDrawable) indicator.getBackground();
				anime.start();
			}
			addView(loadingLayout);		
		}

		tips = tipsList;
		tipIndex = 0;
		dotCount = 1;

		// These calls assign tipsText and loadingText, so they must run before the typeface and
		// text-size code that uses those fields.
		updateTipText();
		updateLoadingText();

		// フォント指定.
		Typeface tf = null;
		// Takes the first font file of the three that exists; if none exists, an error is logged
		// and both lines keep their default typeface.
		File tfFile = new File("/system/fonts/MTLc3m.ttf");
		if (tfFile.exists() == true)
		{
			tf = Typeface.createFromFile(tfFile);
		}
		else
		{
			tfFile = new File("/system/fonts/MTLmr3m.ttf");
			if (tfFile.exists() == true)
			{
				tf = Typeface.createFromFile(tfFile);
			}
			else
			{
				tfFile = new File("/system/fonts/Roboto-Regular.ttf");
				if (tfFile.exists() == true)
				{
					tf = Typeface.createFromFile(tfFile);
				}
				else
				{
					Debug.Logger.error("LoadingScreen", "font setting error.");
				}
			}
		}
		if (tf != null)
		{
			tipsText.setTypeface(tf);
			loadingText.setTypeface(tf);
		}

		// Sizes are raw pixels, so the caller must already have scaled them for the screen.
		tipsText.setTextSize(TypedValue.COMPLEX_UNIT_PX, tips_text_size);
		loadingText.setTextSize(TypedValue.COMPLEX_UNIT_PX, loading_text_size);

		// Tipsタッチ.
		LinearLayout tipsLayout = loadingLayout.findViewById(R.id.tips_layout);
		tipsLayout.setOnTouchListener(new OnTouchListener(){
			public boolean onTouch(View v, MotionEvent event)
			{
				Debug.Logger.logDebug("tipsLayout onTouch action:" + event.getAction());
				// Only ACTION_DOWN advances the tip; returning true consumes the gesture, and
				// other actions return false.
				if (event.getAction() == MotionEvent.ACTION_DOWN)
				{
					tipIndex++;
					if (tipIndex >= tips.size())
					{
						tipIndex = 0;
					}
					updateTipText();
					// Restarting rotation means the next automatic change comes a full 5000 ms
					// after the tap instead of at the old timer's schedule.
					startTipRotation();
					return true;
				}
				return false;
			}
		});

		// 1000msのタイマースレッド開始.
		animTimer = new Timer(true);
		// The first tick comes 1000 ms after construction, then every 1000 ms.
		animTimer.scheduleAtFixedRate(new TimerTask(){
			public void run()
			{
				// 1000ms毎にUIスレッド側でドット数を更新する.
				handler.post( new Runnable(){
					public void run()
					{
						dotCount++;
						// Example: dotCount 3 becomes 4, is reset to 1, and the line reads "Now
						// Loading.".
						if (dotCount > 3)
						{
							dotCount = 1;
						}
						updateLoadingText();
					}
				});
			}
		}, 1000, 1000);

		startTipRotation();
	}

	/**
	 * Cancels any running rotation first so only one tip timer ever posts updates.
	 */
	private void startTipRotation()
	{
		// Tips回転用の設定.
		if(tipTimer != null)
		{
			tipTimer.cancel();
			tipTimer = null;
		}

		tipTimer = new Timer(true);
		tipTimer.scheduleAtFixedRate(new TimerTask(){
			public void run()
			{
				handler.post( new Runnable(){
					public void run()
					{
						tipIndex++;
						// Example: with 3 tips, index 2 becomes 3 and wraps to 0.
						if (tipIndex >= tips.size())
						{
							tipIndex = 0;
						}
						updateTipText();
					}
				});
			}
		}, 5000, 5000);
	}

	private void updateLoadingText()
	{
		// Loadingテキスト.
		if(loadingLayout != null)
		{
			// The view is looked up again on each call, and text is set only when the layout and
			// the view are both found.
			loadingText = loadingLayout.findViewById(R.id.loading_text);
			if(loadingText != null)
			{
				StringBuilder visibleText = new StringBuilder();
				visibleText.append("Now Loading");
				for(int i = 0; i < dotCount; i++)
				{
					visibleText.append(".");
				}
				loadingText.setText(visibleText.toString());
			}
		}
	}

	/**
	 * Assigns tipsText and shows tips[tipIndex]; an empty tips list leaves the line empty.
	 */
	private void updateTipText()
	{
		// Tipsテキスト.
		if(loadingLayout != null)
		{
			tipsText = loadingLayout.findViewById(R.id.tips_text);
			if(tipsText != null && tips.size() > 0)
			{
				tipsText.setText((CharSequence) tips.get(tipIndex));
			}
		}
	}

	/**
	 * Can be called more than once, since each timer is cancelled only while its field is
	 * non-null.
	 */
	public void stopTimers()
	{
		if(animTimer != null)
		{
			animTimer.cancel();
			animTimer = null;
		}
		if(tipTimer != null)
		{
			tipTimer.cancel();
			tipTimer = null;
		}
	}
}
