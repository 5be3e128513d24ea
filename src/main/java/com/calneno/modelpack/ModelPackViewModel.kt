package com.calneno.modelpack

const val MODEL_PACK_ROOT_DIR = "model-packs"
