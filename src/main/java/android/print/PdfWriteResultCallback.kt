package android.print

// Declared in android.print so it can subclass WriteResultCallback, whose constructor is package-private.
open class PdfWriteResultCallback : PrintDocumentAdapter.WriteResultCallback()
