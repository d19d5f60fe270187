// Stand-in for Play services' WebImage (play-services-base, part of the Google Cast stand-in).
package com.google.android.gms.common.images

import android.net.Uri

class WebImage(val url: Uri)
