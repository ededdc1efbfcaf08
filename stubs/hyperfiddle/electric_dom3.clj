;; Stand-in for the Electric framework's hyperfiddle.electric-dom3 (not served by Maven Central or
;; Debian): elements are built as a tree of Nodes under dom/node, which `render` reads back as
;; hiccup. No browser: nothing is focused or hovered. Only the members this project calls, and
;; `render`, this host's entry point.
(ns hyperfiddle.electric-dom3)

(definterface IElement (setCustomValidity [message]))

(deftype Node [tag !props !children]
  IElement
  (setCustomValidity [_ message] (swap! !props assoc :validationMessage message)))

(def ^:dynamic node "The element the current component renders into." nil)

(defn- hiccup [x]
  (if (instance? Node x)
    (into [(.-tag ^Node x) @(.-!props ^Node x)] (map hiccup) @(.-!children ^Node x))
    x))

(defn render "Runs Body once under a fresh root element: [its return value, the tree as hiccup]." [Body]
  (binding [node (Node. :root (atom {}) (atom []))]
    [(Body) (hiccup node)]))

(defn element "Appends a tag element to node and runs Body with node bound to it." [tag Body]
  (let [n (Node. tag (atom {}) (atom []))]
    (swap! (.-!children ^Node node) conj n)
    (binding [node n] (Body))))

(defmacro div [& body] `(element :div (fn [] ~@body)))
(defmacro span [& body] `(element :span (fn [] ~@body)))
(defmacro a [& body] `(element :a (fn [] ~@body)))
(defmacro input [& body] `(element :input (fn [] ~@body)))

(defn text "Appends the strings of xs to node." [& xs]
  (swap! (.-!children ^Node node) conj (apply str xs)))

(defn props "Sets the props of m on element n (node by default); a nil value removes its prop."
  ([m] (props node m))
  ([^Node n m]
   (swap! (.-!props n) #(reduce-kv (fn [ps k v] (if (nil? v) (dissoc ps k) (assoc ps k v))) % m))
   nil))

(defn Focused-in? "Whether focus is within node: never, with no user here." [] false)
(defn Mouse-over? "Whether the mouse is over node: never, with no user here." [] false)

(def ^:dynamic *typed*
  "Stands in for the user's keystrokes: text typed into inputs, by field name or element id."
  {})
