/*
 * Names the four kinds of file a DownloadItem can be.
 */
package com.lorvirix.axon.flask.resourcesmanager

enum class DownloadItemType {
    Asset,
    ConsentPdf,
    OrganizationLogo,
    StudyLogo
}
