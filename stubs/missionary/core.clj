;; Stand-in for missionary.core (not served by Maven Central or Debian), with only the members this
;; project calls. A task is, as in missionary, a function of a success and a failure callback that
;; starts the work and returns a cancel function. A flow is simplified to a function of no
;; arguments returning a (lazy) seq of its values, pulled by its consumer: a consumer that pulls
;; never lags, so relieving has nothing to merge. `ap` forks on each value of `?>` by replaying its
;; body with the values already chosen; `?` blocks the calling thread until a task completes.
(ns missionary.core
  (:refer-clojure :exclude [reduce reductions eduction])
  (:require [clojure.java.io])
  (:import (clojure.asm ClassWriter Opcodes)
           (java.util.concurrent Executor Executors Future ThreadFactory TimeUnit)))

;; missionary.Cancelled, the throwable of a cancelled process, defined at load time (and written
;; out with the compiled classes when compiling).
(let [w (ClassWriter. 0)
      ctor (fn [desc load-args]
             (doto (.visitMethod w Opcodes/ACC_PUBLIC "<init>" desc nil nil)
               (.visitCode) (.visitVarInsn Opcodes/ALOAD 0) (load-args)
               (.visitMethodInsn Opcodes/INVOKESPECIAL "java/lang/Throwable" "<init>" desc false)
               (.visitInsn Opcodes/RETURN) (.visitMaxs 2 2) (.visitEnd)))]
  (.visit w Opcodes/V1_8 Opcodes/ACC_PUBLIC "missionary/Cancelled" nil "java/lang/Throwable" nil)
  (ctor "()V" identity)
  (ctor "(Ljava/lang/String;)V" #(.visitVarInsn % Opcodes/ALOAD 1))
  (.visitEnd w)
  (when *compile-files*
    (clojure.java.io/copy (.toByteArray w) (doto (clojure.java.io/file *compile-path* "missionary" "Cancelled.class")
                                             (-> .getParentFile .mkdirs))))
  (try (Class/forName "missionary.Cancelled")
       (catch ClassNotFoundException _
         (.defineClass ^clojure.lang.DynamicClassLoader (clojure.lang.RT/makeClassLoader)
                       "missionary.Cancelled" (.toByteArray w) nil))))

(def blk "Executor for blocking work: a cached pool of daemon threads."
  (Executors/newCachedThreadPool
    (reify ThreadFactory (newThread [_ r] (doto (Thread. ^Runnable r "missionary-blk") (.setDaemon true))))))

(defn check "Throws missionary.Cancelled when the current thread is interrupted." []
  (when (.isInterrupted (Thread/currentThread)) (throw (missionary.Cancelled. "Process cancelled."))))

(defn ? "Runs task and blocks until it completes: its result, or its failure thrown." [task]
  (let [p (promise)
        cancel (task #(deliver p [true %]) #(deliver p [false %]))]
    (try (let [[ok? x] @p] (if ok? x (throw x)))
         (catch InterruptedException _ (cancel) (throw (missionary.Cancelled. "Process cancelled."))))))

(defn park "Runs task, blocking until it completes (see `?`)." [task] (? task))

(defn via-call "Task running thunk on executor." [^Executor executor thunk]
  (fn [s f]
    (let [fut (.submit ^java.util.concurrent.ExecutorService executor
                       ^Callable (fn [] (try (s (thunk)) (catch Throwable t (f t)))))]
      #(.cancel ^Future fut true))))

(defmacro sp "Task running body on the blocking executor, with the caller's bindings."
  [& body] `(via-call blk (bound-fn [] ~@body)))

(def ^:private timer (Executors/newSingleThreadScheduledExecutor
                       (reify ThreadFactory (newThread [_ r] (doto (Thread. ^Runnable r "missionary-timer") (.setDaemon true))))))

(defn timeout "Task completing as task does, or with value once ms have passed, cancelling task."
  [task ms value]
  (fn [s f]
    (let [done (java.util.concurrent.atomic.AtomicBoolean.)
          once (fn [k] (fn [x] (when (.compareAndSet done false true) (k x))))
          cancel (task (once s) (once f))
          timer (.schedule ^java.util.concurrent.ScheduledExecutorService timer
                           ^Runnable (fn [] (when (.compareAndSet done false true) (cancel) (s value)))
                           (long ms) TimeUnit/MILLISECONDS)]
      #(do (.cancel timer false) (cancel)))))

(defn seed "Flow of the values of coll." [coll] (fn [] (seq coll)))

(defn eduction "Flow of the values of flow passed through the transducers xfs." [& xfs+flow]
  (let [flow (last xfs+flow)] (fn [] (sequence (apply comp (butlast xfs+flow)) (flow)))))

(defn reductions "Flow of init, then of each successive (rf acc x) over flow." [rf init flow]
  (fn [] (clojure.core/reductions rf init (flow))))

(defn relieve "Flow of the values of flow; values a lagging consumer missed would be merged with rf."
  [rf flow] (fn [] (flow)))

(defn reduce "Task reducing flow with rf from init." [rf init flow]
  (sp (clojure.core/reduce rf init (flow))))

(def ^:private ^:dynamic *replay* nil)

(defn ?>
  "Inside `ap`: forks the rest of the body on each value of flow, running at most par forks at once."
  ([flow] (?> 1 flow))
  ([par flow]
   (let [{:keys [chosen depth]} *replay*, d @depth]
     (vswap! depth inc)
     (if (< d (count chosen))
       (nth chosen d)
       (throw (ex-info "fork" {::fork [par (flow)]}))))))

(defn run-ap "Values of the ap body, replayed with the fork values chosen so far." [body chosen]
  (let [[ret fork] (binding [*replay* {:chosen chosen :depth (volatile! 0)}]
                     (try [(body)]
                          (catch clojure.lang.ExceptionInfo e
                            (if-some [fork (::fork (ex-data e))] [nil fork] (throw e)))))]
    (if-some [[par xs] fork]
      (let [branch (fn [x] (doall (run-ap body (conj chosen x))))]
        (if (< 1 par)
          (mapcat #(mapcat deref (mapv (fn [x] (future (branch x))) %)) (partition-all par xs))
          (mapcat branch xs)))
      [ret])))

(defmacro ap "Flow of the values of body, one for each combination of the values its `?>` forks on."
  [& body] `(let [body# (bound-fn [] ~@body)] (fn [] (run-ap body# []))))
