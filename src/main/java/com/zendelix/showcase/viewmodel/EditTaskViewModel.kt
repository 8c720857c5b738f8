package com.zendelix.showcase.viewmodel

import android.app.Application
import com.zendelix.showcase.framework.extensions.observeOnce
import android.os.Bundle
import androidx.lifecycle.Observer
import com.zendelix.sdk.objects.ooi.verbose.Task
import com.zendelix.showcase.livedata.RepositoryLiveData
import com.zendelix.showcase.livedata.TaskLiveData

class EditTaskViewModel(application: Application) : EditOoiViewModel<Task, Task.Builder>(application) {

    override fun createRepositoryLiveData(application: Application, id: String?, initialArgs: Bundle?): RepositoryLiveData<Task> {
        // initialArgs is passed on unchanged and may be null.
        return TaskLiveData(application, id, initialArgs)
    }

    override fun update(block: Task.Builder.(Task) -> Unit) {
        repositoryLiveData.observeOnce(observer = object : Observer<Task?> {
            override fun onChanged(task: Task?) {
                // With no current value, block is not run and nothing is saved.
                if (task == null) {
                    return
                }
                val builder = task.newBuilder()
                block(builder, task)
                repositoryLiveData.save(builder.build())
            }
        })
    }
}
