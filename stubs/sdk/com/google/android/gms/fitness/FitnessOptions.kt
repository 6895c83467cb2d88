// Stand-in for Google Play services Fit (play-services-fitness is served in no version): the
// called members of FitnessOptions, the data types and access an app asks for, as sign-in scopes.
package com.google.android.gms.fitness

import android.os.Bundle
import com.google.android.gms.auth.api.signin.GoogleSignInOptionsExtension
import com.google.android.gms.common.api.Scope
import com.google.android.gms.fitness.data.DataType

class FitnessOptions private constructor(private val scopes: List<Scope>) : GoogleSignInOptionsExtension {

    override fun getExtensionType() = GoogleSignInOptionsExtension.FITNESS

    override fun toBundle() = Bundle()

    override fun getImpliedScopes(): List<Scope> = scopes

    class Builder {
        private val scopes = linkedSetOf<Scope>()

        fun addDataType(dataType: DataType, access: Int): Builder {
            scopes.add(scopeOf(dataType, access))
            return this
        }

        fun build() = FitnessOptions(scopes.toList())
    }

    companion object {
        const val ACCESS_READ = 0
        const val ACCESS_WRITE = 1

        @JvmStatic fun builder() = Builder()

        /** One scope per data type and access; the stand-in's own naming. */
        internal fun scopeOf(dataType: DataType, access: Int) =
                Scope("fitness:${dataType.name}:" + if (access == ACCESS_WRITE) "write" else "read")
    }
}
