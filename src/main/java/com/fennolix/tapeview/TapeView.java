/*
 * Draws a horizontal strip of tape values with the selected one centred. Touch drags shift the
 * strip, and lifting the finger commits the move. Width is used as the strip length, held in
 * variables named ht. Each draw saves the server's position, offsets it for the drag in progress,
 * draws, then restores it. endScrolling applies the last scan for real and notifies the listener.
 * A tap with no movement selects the tapped item instead.
 */
package com.fennolix.tapeview;

import android.app.Activity;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.util.DisplayMetrics;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

import com.fennolix.honey.nitroid.R;

public class TapeView extends View implements GestureDetector.OnGestureListener
{
	private static final int TOP_BORDER=10;
	
	TapeServer mServer=null;
	int mItemHeight = 60;
	int mTxtSz = 36;
	int mTxtSzMid = 40;
	float mScaleFactor = 1f;
	/**
	 * Margin kept clear at each end of the strip; the item count and centring are computed inside
	 * it.
	 */
	private int TOP_MARGIN = TOP_BORDER;

	float scrollStartPos = 0;

	float scrollPos = 0;

	boolean mScrolling = false;
	/**
	 * Whole items the latest frame of a drag moved by; endScrolling applies it.
	 */
	int mLastScan = 0;

	GestureDetector mGD = null;

	TapeChangeListener mTapeChangeListener=null;
	
	public TapeView(Activity context,TapeServer server)
	{
		super(context);
		mGD=new GestureDetector(this);
		mServer=server;
		DisplayMetrics metrics=new DisplayMetrics();
		context.getWindowManager().getDefaultDisplay().getMetrics(metrics);
		
		// With a scale factor of 1 the height stays 60 pixels.
		mItemHeight = (int) (mItemHeight * mScaleFactor);
		
	}
	@Override
	protected void onDraw(Canvas canvas)
	{
		super.onDraw(canvas);

		int BaseColor = Color.LTGRAY;
		
		Paint pnt = new Paint();
		pnt.setColor(BaseColor);

		
		int scrollPix = 0;
		if (mScrolling)
		{
			// Drag distance in pixels; mLastScan is zeroed so that only this frame's scan is
			// committed.
			scrollPix = (int) (scrollPos - scrollStartPos);
			mLastScan = 0;
		}
		// Saved here so that the temporary offset below is undone by restorePosition at the end of
		// the draw.
		mServer.savePosition();
		if (Math.abs(scrollPix) > mItemHeight / 2)
		{
			// whole items scrolled past, opposite to the drag direction
			int scan = -(scrollPix / mItemHeight);

			// pixels left over within the current item
			scrollPix = scrollPix % mItemHeight;
			if (Math.abs(scrollPix) > mItemHeight / 2)
			{
				if (scrollPix > 0)
				{
					// A 100px drag gives scan -1 with 40 left over. That is more than half of 60,
					// so the scan becomes -2 and the strip is drawn 40px off.
					scan -= 1;
				}
				else if (scrollPix < 0)
				{
					scan += 1;

				}
			}

			mServer.offsetTape(scan);
			mLastScan = scan;
		}

		int wd = getHeight();
		int ht = getWidth() - TOP_MARGIN*2;
		int nItems = (ht / mItemHeight);
		// Centres the items that fit. A width of 320 gives ht 300, 5 items, remainder 0, and
		// topOffs 10.
		int topOffs = ((ht % mItemHeight) / 2 + ((ht % mItemHeight) % 2))
				+ TOP_MARGIN + scrollPix;

		if ((nItems % 2) == 0)
		{
			// An even count is made odd so one item sits in the middle. A width of 260 gives 4
			// items, cut to 3, with topOffs raised by 30 so midOffs lands at 130.
			nItems -= 1;
			topOffs += mItemHeight / 2;
		}

		// Vertical text baseline: half the view height plus the border.
		int xOffs = wd / 2 + TOP_BORDER;

		int midOffs = ((nItems / 2) * mItemHeight + topOffs) + mItemHeight / 2;

		Paint txtpnt = new Paint();

		txtpnt.setTextSize(mTxtSzMid);
		txtpnt.setTextAlign(Paint.Align.CENTER);
		txtpnt.setAntiAlias(true);

		txtpnt.setColor(Color.BLACK);
		txtpnt.setTypeface(Typeface.DEFAULT_BOLD);

		String str=mServer.getDisplayString(mServer.getTapeValue());
		
		// The bold black text is drawn first and the smaller white text over it, giving the centre
		// value a dark outline.
		canvas.drawText(str, midOffs, xOffs, txtpnt);
		txtpnt.setTextSize(mTxtSzMid - 6);
		txtpnt.setColor(Color.WHITE);
		canvas.drawText(str, midOffs, xOffs, txtpnt);
		
		txtpnt.setTypeface(Typeface.DEFAULT);
		txtpnt.setTextSize(mTxtSz);
        
		int i;
		int Offs = midOffs - mItemHeight;
		// Two extra items on each side fill the ends while the strip is shifted mid-drag.
		for (i=0;i<(nItems/2)+2;i++)
		{
		txtpnt.setColor(Color.DKGRAY);
		canvas.drawText(mServer.getDisplayString(mServer.getTapeValueAtOffset(-1-i)), Offs, xOffs, txtpnt);
        Offs=Offs-mItemHeight;
		
		}
		
		Offs = midOffs + mItemHeight;

		for (i = 0; i < (nItems / 2)+2; i++)
		{
			txtpnt.setColor(Color.DKGRAY);
			
			canvas.drawText(mServer.getDisplayString(mServer.getTapeValueAtOffset(1+i)), Offs, xOffs,
					txtpnt);
			
			Offs = Offs + mItemHeight;
		}

		
		Drawable bg=getResources().getDrawable(R.drawable.agenda_ticker_bg);
		bg.setBounds(0,0 , getWidth(), getHeight());
		bg.draw(canvas);
	
		mServer.restorePosition();
		
	}
	
	@Override
	public boolean onTouchEvent(MotionEvent event)
	{
		event.getAction();
	
		// ACTION_DOWN is compared exactly, while move and up are tested as bits and only while a
		// drag is active.
		if (event.getAction()==MotionEvent.ACTION_DOWN)
		{
			startScrolling(event.getX());
		}
		else if ((mScrolling)&&(((event.getAction() & MotionEvent.ACTION_MOVE))==MotionEvent.ACTION_MOVE))
		{
			doScroll(event.getX());
		}
		else if ((mScrolling)&&(((event.getAction() & MotionEvent.ACTION_UP))==MotionEvent.ACTION_UP))
		{
			endScrolling(event.getX());
		}
		else
		{
			return false;
		}
		
		return true;
	}

	private void endScrolling(float y)
	{
		

		mScrolling = false;
		if (mLastScan != 0)
		{
			mServer.offsetTape(mLastScan);
			invalidate();
			
			fireChange();
		}
		else if (y == this.scrollStartPos)
		{
			// a tap without movement selects the tapped item
			int ht = getWidth() - TOP_MARGIN*2;
			
			// For a width of 320, midItemTop is 120. A tap at 250 gives diff 130, so the tape
			// moves 2 items.
			int midItemTop = ht/2-(int)mItemHeight/2;
			
			int diff=(int)y-midItemTop;
			int offs=diff/mItemHeight;
			if (diff<0)
			{
				if ((diff % mItemHeight)!=0)
				{
					// Rounds negative positions downward. A tap at 50 gives diff -70 and offs -1,
					// and the nonzero remainder makes it -2.
					offs-=1;
				}
				
			}
			
			mServer.offsetTape(offs);
			invalidate();
			fireChange();
		}
	
	}

	private void fireChange()
	{
	if (mTapeChangeListener!=null)
	{
		mTapeChangeListener.OnSelectionChanged(mServer.getTapeValue());
	}
		
	}
	private void doScroll(float y)
	{
		if (!mScrolling)
		{
			// cant scroll if not scrolling mode
			return;
		}
		scrollPos = y;

		invalidate();

	}
	private void startScrolling(float y)
	{
		mScrolling = true;
		mLastScan = 0;

		scrollStartPos = y;
		scrollPos = y;

		invalidate();

	}
	public boolean onDown(MotionEvent e)
	{
		return false;
	}
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
			float velocityY)
	{
		return false;
	}
	public void onLongPress(MotionEvent e)
	{
		
	}
	public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX,
			float distanceY)
	{
		doScrollY(distanceY);
		return false;
	}

	private void doScrollY(float distanceY)
	{
		// Integer division: scrolls shorter than one item height move nothing.
		int nItemsMoved=(int)distanceY/mItemHeight;
		mServer.offsetTape(nItemsMoved);
		invalidate();
		
	}
	public void onShowPress(MotionEvent e)
	{
		
	}
	public boolean onSingleTapUp(MotionEvent e)
	{
		return false;
	}
	public void setTapeChangeListener(TapeChangeListener listener)
	{
		mTapeChangeListener=listener;
		
	}
	
}
