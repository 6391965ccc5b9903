/*
 * Holds one station's settings together with its worker objects, the threads that run them and a
 * file watcher. Each worker setter hands the currently stored settings to the worker, so a worker
 * set before setSettings receives null. Each thread setter closes the previously stored thread
 * before replacing it. The settings object is given updateMonitor as its updater callback, so
 * settings changes refresh or start the watcher. close shuts down workers first, then all five
 * threads.
 */
package com.ellerel.sendtopacs.api.client;

import com.ellerel.sendtopacs.api.dicom.Decompress;
import com.ellerel.sendtopacs.api.dicom.DicomConvert;
import com.ellerel.sendtopacs.api.dicom.DicomUpdate;
import com.ellerel.sendtopacs.api.dicom.Forward;
import com.ellerel.sendtopacs.api.files.Convert;
import com.ellerel.sendtopacs.api.files.FileWatcher;
import com.ellerel.sendtopacs.api.settings.StationSettings;
import com.ellerel.utils.ThreadUtils;

public class ClientInfo {
	private StationSettings settings;
	private Forward forward;
	private Thread forwardThread;
	private Decompress decompress;
	private Thread decompressThread;
	private Convert convert;
	private Thread convertThread;
	private DicomConvert convertDicom;
	private Thread convertDicomThread;
	private DicomUpdate dicomUpdate;
	private Thread dicomUpdateThread;
	private FileWatcher monitor;
	
	public StationSettings getSettings() {
		return settings;
	}
	
	public void setSettings(StationSettings settings) {
		// The callback is registered before the field is assigned; a null argument fails here with
		// a NullPointerException.
		settings.setSettingsUpdater(this::updateMonitor);
		this.settings = settings;
	}
	
	public Forward getForward() {
		return forward;
	}
	
	public void setForward(Forward forward) {
		// The worker gets the settings held at this moment; a later setSettings call does not push
		// new settings to workers already stored.
		forward.setSettings(settings);
		this.forward = forward;
	}
	
	public Thread getForwardThread() {
		return forwardThread;
	}
	
	public void setForwardThread(Thread forwardThread) {
		// Replacing a thread first closes the old one through ThreadUtils, so only one thread per
		// role is kept.
		ThreadUtils.closeThread(this.forwardThread);
		this.forwardThread = forwardThread;
	}
	
	public Decompress getDecompress() {
		return decompress;
	}
	
	public void setDecompress(Decompress decompress) {
		decompress.setSettings(settings);
		this.decompress = decompress;
	}
	
	public Thread getDecompressThread() {
		return decompressThread;
	}
	
	public void setDecompressThread(Thread decompressThread) {
		ThreadUtils.closeThread(this.decompressThread);
		this.decompressThread = decompressThread;
	}
	
	public Convert getConvert() {
		return convert;
	}
	
	public void setConvert(Convert convert) {
		convert.setSettings(settings);
		this.convert = convert;
	}
	
	public Thread getConvertThread() {
		return convertThread;
	}
	
	public void setConvertThread(Thread convertThread) {
		ThreadUtils.closeThread(this.convertThread);
		this.convertThread = convertThread;
	}
	
	public DicomConvert getConvertDicom() {
		return convertDicom;
	}
	
	public void setConvertDicom(DicomConvert convertDicom) {
		convertDicom.setSettings(settings);
		this.convertDicom = convertDicom;
	}
	
	public Thread getConvertDicomThread() {
		return convertDicomThread;
	}
	
	public void setConvertDicomThread(Thread convertDicomThread) {
		ThreadUtils.closeThread(this.convertDicomThread);
		this.convertDicomThread = convertDicomThread;
	}
	
	public DicomUpdate getDicomUpdate() {
		return dicomUpdate;
	}
	
	public void setDicomUpdate(DicomUpdate dicomUpdate) {
		dicomUpdate.setSettings(settings);
		this.dicomUpdate = dicomUpdate;
	}
	
	public Thread getDicomUpdateThread() {
		return dicomUpdateThread;
	}
	
	public void setDicomUpdateThread(Thread dicomUpdateThread) {
		ThreadUtils.closeThread(this.dicomUpdateThread);
		this.dicomUpdateThread = dicomUpdateThread;
	}
	
	public FileWatcher getMonitor() {
		return monitor;
	}
	
	public void setMonitor(FileWatcher monitor) {
		monitor.setSettings(settings);
		this.monitor = monitor;
	}
	
	// Refreshes the existing watcher or starts a new one; drops it if that fails
	public void updateMonitor() {
		if (this.monitor != null) {
			// A failed update discards the watcher, so the next call goes to the else branch and
			// builds a fresh one.
			if (!this.monitor.updateWatcher()) {
				this.monitor = null;
			}
		} else {
			// Going through setMonitor gives the new watcher the current settings before start is
			// called.
			setMonitor(new FileWatcher());
			// If start fails the field is cleared, so a later settings change tries to start a
			// watcher again.
			if (!this.monitor.start())
				this.monitor = null;
		}
	}
	
	public void close() {
		// Workers are closed before their threads; fields keep their references after close.
		if (forward != null)
			forward.close();
		if (convert != null)
			convert.close();
		if (dicomUpdate != null)
			dicomUpdate.close();
		if (monitor != null)
			monitor.close();
		
		ThreadUtils.closeThread(forwardThread);
		ThreadUtils.closeThread(decompressThread);
		ThreadUtils.closeThread(convertThread);
		ThreadUtils.closeThread(convertDicomThread);
		ThreadUtils.closeThread(dicomUpdateThread);
	}

}
