// Stand-in for Anko's ImageView.setImageURI import (Anko is not served here). ImageView's own
// member setImageURI(Uri) wins at call sites; this only lets the import resolve and does the same.
package org.jetbrains.anko

import android.net.Uri
import android.widget.ImageView

@Suppress("EXTENSION_SHADOWED_BY_MEMBER")
fun ImageView.setImageURI(uri: Uri?) = setImageURI(uri)
