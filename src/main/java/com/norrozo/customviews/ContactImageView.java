/*
 * Shows a contact badge: a round image whose coloured layer can be recoloured, with a letter drawn
 * on top. The two-argument constructor reads size, text size, letter and colour from XML into
 * fields first. init then inflates the layout into this view and applies those fields, so the
 * fields must be set before init runs. The setters change the letter and colour later.
 */
package com.norrozo.customviews;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.util.AttributeSet;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lps.norrozo.R;

/**
 * 
 * Contact Image View to show contact image with circle layout. Circle color can
 * be set using setCircleColor method.
 *
 */
public class ContactImageView extends RelativeLayout {
	private ImageView circleView = null;
	private TextView txtFirstLetter = null;
	private RelativeLayout circleContainer = null;
	private int circleWidth = 0;
	private int circleHeight = 0;
	private int circleTextSize = 0;
	private String firstLetterStr;
	private Context context = null;
	private int circleColor = 0;

	public ContactImageView(Context context) {
		super(context);
		init(context);
	}

	public ContactImageView(Context context, AttributeSet attrs) {
		super(context, attrs);

		// The case numbers are positions within the R.styleable.ContactImageView array. Attributes
		// left out of the XML keep their field defaults of 0 or null.
		TypedArray a = context.obtainStyledAttributes(attrs,
				R.styleable.ContactImageView);
		final int N = a.getIndexCount();
		for (int i = 0; i < N; ++i) {
			int attr = a.getIndex(i);
			switch (attr) {
			case 0:
				circleColor = a.getColor(attr, 0);
				break;
			case 1:
				circleHeight = (int) a.getDimension(attr, 0);
				break;
			case 2:
				firstLetterStr = a.getString(attr);
				break;
			case 3:
				circleTextSize = (int) a.getDimension(attr, 0);
				break;
			case 4:
				circleWidth = (int) a.getDimension(attr, 0);
				break;
			}
		}
		a.recycle();

		init(context);
	}

	/**
	 * No styled attributes are read here, so init applies the field defaults: zero width and
	 * height, zero text size and a null letter.
	 */
	public ContactImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context);

	}

	private void init(Context context) {
		this.context = context;
		// Passing this as the root attaches the inflated layout to this view. The two findViewById
		// calls below therefore search inside it.
		circleContainer = (RelativeLayout) inflate(getContext(),
				R.layout.view_contact_image, this);
		circleView = (ImageView) findViewById(R.id.circle);
		txtFirstLetter = (TextView) findViewById(R.id.firstLetter);
		txtFirstLetter.setText(firstLetterStr);
		txtFirstLetter.setTextSize(circleTextSize);

		RelativeLayout.LayoutParams layoutParam = (LayoutParams) circleView
				.getLayoutParams();
		layoutParam.width = circleWidth;
		layoutParam.height = circleHeight;
		circleView.setLayoutParams(layoutParam);
		setCircleColor(circleColor);
	}

	/**
	 * Stores the letter in upper case, so "a" shows as "A". A null argument throws
	 * NullPointerException.
	 */
	public void setFirstLetter(String fLetter) {
		firstLetterStr = fLetter.toUpperCase();
		txtFirstLetter.setText(firstLetterStr);
	}

	public void setCircleColor(int color) {
		circleColor = color;

		// mutate() gives this view its own copy of the background state, so recolouring does not
		// affect other views built from the same drawable. The background must be a LayerDrawable
		// whose shape_id layer is a GradientDrawable, or a ClassCastException follows.
		LayerDrawable layerDrawable = (LayerDrawable) circleView.getBackground().mutate();
		GradientDrawable item = (GradientDrawable) layerDrawable
				.findDrawableByLayerId(R.id.shape_id);
		item.setColor(circleColor);
	}
}
