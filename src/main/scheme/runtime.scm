;; com.google.youngandroid.runtime: what the pushed blocks code requires.
;; (process-repl-input BLOCKID EXPR) evaluates EXPR; BLOCKID names the block it came from.
(define-syntax process-repl-input
  (syntax-rules ()
    ((_ blockid expr) expr)))
