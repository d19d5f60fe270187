/*
 * Wraps the platform DatePicker in DatePickerStyle through a ContextThemeWrapper, so the style
 * applies without any XML attribute.
 */
package com.briverix.theglorioussons.util.view

import android.content.Context
import android.util.AttributeSet
import android.view.ContextThemeWrapper
import android.widget.DatePicker
import com.briverix.theglorioussons.R

class DatePickerView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null
) : DatePicker(
    ContextThemeWrapper(context, R.style.DatePickerStyle),
    attrs
)
