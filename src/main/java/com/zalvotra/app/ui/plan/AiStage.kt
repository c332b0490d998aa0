package com.zalvotra.app.ui.plan

/** AI 页四态：输入/加载/失败/预览。 */
internal enum class AiStage { Form, Loading, Error, Result }
