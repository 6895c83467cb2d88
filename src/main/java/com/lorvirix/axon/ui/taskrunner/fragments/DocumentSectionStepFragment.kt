/*
 * A step fragment whose only addition to BaseStepFragment is the document section layout.
 */
package com.lorvirix.axon.ui.taskrunner.fragments

import com.lorvirix.axon.R

class DocumentSectionStepFragment : BaseStepFragment(R.layout.md_fragment_document_section_step)
