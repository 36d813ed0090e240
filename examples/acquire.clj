; Acquires through the engine's Clojure proxy on the stand-in microscope core.
(import '[org.micromanager.acq_engine.proxy$org.micromanager.acquisition AcquisitionWrapperEngineClosure0]
        '[mmcorej CMMCore]
        '[org.micromanager.navigation MultiStagePosition PositionList]
        '[org.micromanager.utils AutofocusManager])

(def core (CMMCore.))
(def engine (AcquisitionWrapperEngineClosure0.))
(init-proxy engine {"runAcquisition" (fn [this settings]
                                       (println "runAcquisition, mapped in Clojure:" (.numFrames settings) "frames")
                                       (proxy-super runAcquisition settings))})
(doto engine
  (.setCore core (AutofocusManager. core))
  (.setPositionList (doto (PositionList.)
                      (.addPosition (MultiStagePosition. "A" 0.0 0.0))
                      (.addPosition (MultiStagePosition. "B" 500.0 0.0))))
  (.enableMultiPosition true)
  (.setChannelGroup "Channel")
  (.addChannel "DAPI" 10.0 0.0 nil nil 0 nil)
  (.addChannel "FITC" 20.0 0.0 nil nil 0 nil)
  (.enableChannelsSetting true)
  (.setFrames 3 100.0)
  (.enableFramesSetting true)
  (.setSlices -1.0 1.0 1.0 false)
  (.enableZSliceSetting true))

(println (.getVerboseSummary engine))
(def acquisition (.acquire engine))
(while (not (.isFinished engine))
  (Thread/sleep 10))
(def cache (.getImageCache engine))
(println "Acquisition:" acquisition)
(println "Images in the image cache:" (count (.imageKeys cache)))
(println "Tags of one image:" (str (.tags (.getImage cache 1 2 2 1))))
