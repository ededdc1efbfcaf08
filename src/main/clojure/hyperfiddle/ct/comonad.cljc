;; Comonad: the dual of Monad. `extract` reads the focused value, `duplicate` nests the structure
;; in itself and `extend` (=>>) applies a context-reading function at every position.
(ns hyperfiddle.ct.comonad
  "Comonad — https://hackage.haskell.org/package/comonad/docs/Control-Comonad.html
   Laws: (extract (duplicate w)) = w, (fmap extract (duplicate w)) = w."
  (:refer-clojure :exclude [extend]))

(defprotocol Comonad
  (-extract [wa] "extract :: w a -> a")
  (-duplicate [wa] "duplicate :: w a -> w (w a)")
  (-extend [wa w->b] "extend :: (w a -> b) -> w a -> w b"))

(defn extract [wa] (-extract wa))
(defn duplicate [wa] (-duplicate wa))
(defn extend [w->b wa] (-extend wa w->b))
