package android.print

// Declared in android.print so it can subclass LayoutResultCallback, whose constructor is package-private.
open class PdfLayoutResultCallback : PrintDocumentAdapter.LayoutResultCallback()
