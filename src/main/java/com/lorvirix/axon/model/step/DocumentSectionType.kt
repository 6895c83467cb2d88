/*
 * Categories of consent document sections, with a not-specified value as the fallback for
 * unrecognised input.
 */
package com.lorvirix.axon.model.step

enum class

DocumentSectionType {
    ConsentSectionTypeNotSpecified,
    ConsentSectionTypeOverview,
    ConsentSectionTypeDataGathering,
    ConsentSectionTypePrivacy,
    ConsentSectionTypeDataUse,
    ConsentSectionTypeTimeCommitment,
    ConsentSectionTypeSurveys,
    ConsentSectionTypeTasks,
    ConsentSectionTypeWithdrawal;

    companion object {
        /**
         * Keys are matched exactly and case-sensitively, so null or an unknown key such as
         * "Overview" yields ConsentSectionTypeNotSpecified.
         */
        fun getSectionTypeFromString(stepString: String?): DocumentSectionType {
            return when (stepString) {
                "overview" -> ConsentSectionTypeOverview
                "data_gathering" -> ConsentSectionTypeDataGathering
                "privacy" -> ConsentSectionTypePrivacy
                "data_use" -> ConsentSectionTypeDataUse
                "time_commitment" -> ConsentSectionTypeTimeCommitment
                "surveys" -> ConsentSectionTypeSurveys
                "tasks" -> ConsentSectionTypeTasks
                "withdrawal" -> ConsentSectionTypeWithdrawal
                else -> ConsentSectionTypeNotSpecified
            }
        }
    }

}
