package com.lorvirix.cortex.api.commands.org

import com.lorvirix.cortex.api.CommandHelper
import com.lorvirix.cortex.api.commands.objects.UpdateObjectCommand
import com.lorvirix.cortex.api.helpers.Body
import com.lorvirix.cortex.callbacks.ObjectFaultCallback
import com.lorvirix.cortex.model.Fault
import com.lorvirix.cortex.model.contextobjects.ObjectInstance
import com.lorvirix.cortex.model.contextobjects.Org
import com.lorvirix.cortex.model.primitives.ObjectId

/**
 * UpdateOrgCommand executes an update on an org
 */
class UpdateOrgCommand(private val commandHelper: CommandHelper, private val updateObjectCommand: UpdateObjectCommand) {


    /**
     * Calls UpdateObjectCommand and casts the ObjectInstance in the callback to an Org; the current org of the
     * session is replaced when the updated org is the session's org
     */
    fun execute(orgId: ObjectId, body: Body, callback: ObjectFaultCallback<Org>) {
        // The org id goes to the generic "orgs" update, and the result is narrowed to an Org
        // before the caller sees it.
        updateObjectCommand.execute("orgs", orgId, body, object : ObjectFaultCallback<ObjectInstance> {
            override fun call(instance: ObjectInstance?, fault: Fault?) {
                // A null instance stays null here, so a response carrying only a fault still
                // reaches the callback.
                val org = instance as Org?
                if (org != null && commandHelper.sessionInfo.orgId == org.id) {
                    commandHelper.sessionInfo.currentOrg = org
                }
                // The session is updated before the caller runs, so the callback already sees the
                // new currentOrg.
                callback.call(org, fault)
            }
        })
    }

}
