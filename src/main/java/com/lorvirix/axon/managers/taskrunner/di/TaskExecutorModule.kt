/*
 * Registers the Koin definitions for task execution, branching, consent output and autocomplete.
 * Most are factories, so each injection gets a new instance; BranchManager is the one single,
 * shared by every consumer.
 */
package com.lorvirix.axon.managers.taskrunner.di

import com.lorvirix.axon.managers.branch.BranchEvaluator
import com.lorvirix.axon.managers.branch.BranchManager
import com.lorvirix.axon.managers.branch.BranchManagerImpl
import com.lorvirix.axon.managers.branch.BranchObjectParser
import com.lorvirix.axon.managers.branch.BranchStructureBuilder
import com.lorvirix.axon.managers.branch.dateevaluation.DateStepEvaluationDelegate
import com.lorvirix.axon.managers.branch.dateevaluation.DateStepEvaluationDelegateImpl
import com.lorvirix.axon.managers.taskrunner.ConsentHtmlController
import com.lorvirix.axon.managers.taskrunner.StepResponseFactory
import com.lorvirix.axon.managers.taskrunner.StepResponseValidationExecutor
import com.lorvirix.axon.managers.taskrunner.TaskExecutionContext
import com.lorvirix.axon.managers.taskrunner.TaskExecutionCoordinator
import com.lorvirix.axon.ui.taskrunner.ConsentPdfFilePrinter
import com.lorvirix.axon.ui.taskrunner.StepFragmentIdFactory
import com.lorvirix.axon.utils.AutoCompleteFilter
import com.lorvirix.axon.utils.AutoCompleteFilterImpl
import org.koin.core.module.Module
import org.koin.dsl.module

val taskExecutionModule: Module = module {
    factory { StepFragmentIdFactory() }
    factory { TaskExecutionContext() }
    // Each get() resolves one constructor argument by type when the instance is built, so both
    // argument types need definitions in a loaded module, or Koin throws at resolution.
    factory { StepResponseValidationExecutor(get(), get()) }
    // Bound only under the interface type, so requesting DateStepEvaluationDelegateImpl directly
    // will not resolve.
    factory<DateStepEvaluationDelegate> { DateStepEvaluationDelegateImpl() }
    factory {
        BranchEvaluator()
    }
    // Any state BranchManagerImpl keeps is visible to all classes that inject BranchManager.
    single<BranchManager> {
        BranchManagerImpl()
    }
    factory {
        BranchObjectParser()
    }
    factory {
        BranchStructureBuilder()
    }
    factory {
        StepResponseFactory()
    }
    factory {
        TaskExecutionCoordinator()
    }
    factory { ConsentHtmlController(get(), get()) }
    factory { ConsentPdfFilePrinter(get(), get()) }
    factory<AutoCompleteFilter> { AutoCompleteFilterImpl() }
}
