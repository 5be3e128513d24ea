#!/usr/bin/env python3
# Stand-in for the bge-small-zh-v1.5 INT8 sentence model (its weights can't be had here).
# Writes src/main/assets/models/bge-small-zh-v1.5/{model_int8.onnx,vocab.txt}: a WordPiece vocabulary
# (special tokens, ASCII, CJK U+4E00..U+9FFF) and an ONNX graph with BERT's interface (inputs
# input_ids, attention_mask, token_type_ids: int64 [1, n]; output last_hidden_state: float [1, n, D]).
# Each token gets a fixed pseudo-random vector sin(id * w + b) (+ a token-type vector); row 0 (the
# [CLS] slot that BgeEmbedder reads) is the mean of the non-special attended tokens, so stems that
# share many characters get close vectors. Run once with Debian's python3-onnx and commit the output:
#   /usr/bin/python3 stubs/models/make_bge_placeholder.py
import os

import numpy as np
import onnx
from onnx import TensorProto, helper

D = 256
OUT = os.path.join(os.path.dirname(__file__), "..", "..", "src", "main", "assets", "models", "bge-small-zh-v1.5")

specials = ["[PAD]", "[UNK]", "[CLS]", "[SEP]", "[MASK]"]
ascii_tokens = [chr(c) for c in range(33, 127)]
pieces = ["##" + c for c in ascii_tokens if c.isalnum()]
cjk_punct = list("，。、；：？！“”‘’（）《》【】—…·")
cjk = [chr(c) for c in range(0x4E00, 0xA000)]
vocab = specials + ascii_tokens + pieces + cjk_punct + cjk

rng = np.random.RandomState(20240601)
w = rng.uniform(0.0, 2 * np.pi, (1, 1, D)).astype(np.float32)
b = rng.uniform(0.0, 2 * np.pi, (1, 1, D)).astype(np.float32)
seg = rng.normal(0.0, 0.1, (1, 1, D)).astype(np.float32)

def const(name, arr):
    return helper.make_tensor(name, TensorProto.FLOAT if arr.dtype == np.float32 else TensorProto.INT64,
                              arr.shape, arr.flatten().tolist())

nodes = [
    helper.make_node("Cast", ["input_ids"], ["ids_f"], to=TensorProto.FLOAT),
    helper.make_node("Unsqueeze", ["ids_f", "axis2"], ["ids_u"]),
    helper.make_node("Mul", ["ids_u", "w"], ["phase0"]),
    helper.make_node("Add", ["phase0", "b"], ["phase"]),
    helper.make_node("Sin", ["phase"], ["tok0"]),
    helper.make_node("Cast", ["token_type_ids"], ["types_f"], to=TensorProto.FLOAT),
    helper.make_node("Unsqueeze", ["types_f", "axis2"], ["types_u"]),
    helper.make_node("Mul", ["types_u", "seg"], ["seg_vec"]),
    helper.make_node("Add", ["tok0", "seg_vec"], ["tok"]),
    # weight = attention_mask * (id > 4): special tokens and padding don't count in the mean
    helper.make_node("Greater", ["input_ids", "last_special"], ["is_content"]),
    helper.make_node("Cast", ["is_content"], ["content_f"], to=TensorProto.FLOAT),
    helper.make_node("Cast", ["attention_mask"], ["mask_f"], to=TensorProto.FLOAT),
    helper.make_node("Mul", ["content_f", "mask_f"], ["weight"]),
    helper.make_node("Unsqueeze", ["weight", "axis2"], ["weight_u"]),
    helper.make_node("Mul", ["tok", "weight_u"], ["weighted"]),
    helper.make_node("ReduceSum", ["weighted", "axis1"], ["sum"], keepdims=1),
    helper.make_node("ReduceSum", ["weight_u", "axis1"], ["count0"], keepdims=1),
    helper.make_node("Max", ["count0", "one"], ["count"]),
    helper.make_node("Div", ["sum", "count"], ["pooled"]),
    helper.make_node("Slice", ["tok", "one_i", "big_i", "axis1"], ["rest"]),
    helper.make_node("Concat", ["pooled", "rest"], ["last_hidden_state"], axis=1),
]
inits = [
    const("w", w), const("b", b), const("seg", seg),
    const("one", np.ones((1, 1, 1), np.float32)),
    const("axis1", np.array([1], np.int64)), const("axis2", np.array([2], np.int64)),
    const("one_i", np.array([1], np.int64)), const("big_i", np.array([2**62], np.int64)),
    const("last_special", np.array(len(specials) - 1, np.int64)),
]
ids = lambda n: helper.make_tensor_value_info(n, TensorProto.INT64, [1, "n"])
graph = helper.make_graph(
    nodes, "bge_placeholder", [ids("input_ids"), ids("attention_mask"), ids("token_type_ids")],
    [helper.make_tensor_value_info("last_hidden_state", TensorProto.FLOAT, [1, "n", D])], inits,
)
model = helper.make_model(graph, opset_imports=[helper.make_opsetid("", 13)], producer_name="calneno-stub")
model.ir_version = 7
onnx.checker.check_model(model)

os.makedirs(OUT, exist_ok=True)
onnx.save(model, os.path.join(OUT, "model_int8.onnx"))
with open(os.path.join(OUT, "vocab.txt"), "w", encoding="utf-8") as f:
    f.write("\n".join(vocab) + "\n")
