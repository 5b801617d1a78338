package com.ixnovex.sync.s3;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Properties;

public class LocalFileHandle {
    private File file;
    private Properties props;
    private boolean dirty;
    private String key;
    
    public LocalFileHandle(String key, File file) {
        this.key = key;
        this.file = file;
        this.props = readProperties(file, getPropertyFile());
        dirty = false;
    }
    
    public File getPropertyFile() {
        return SynchronizerUtils.getPropertyFile(file);
    }
    
    private static Properties readProperties(File file, File propFile) {
        Properties props = new Properties();
        try (FileInputStream in = new FileInputStream(propFile)) {
            props.load(in);
        } catch (FileNotFoundException e1) {
            // no property file yet, start empty
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
        return props;
    }
    
    public String getKey() {
        return key;
    }
    
    public File getFile() {
        return file;
    }
    
    public void setProperty(String name, String value) {
       dirty = true;
       props.setProperty(name,value);
    }
    
    public String getProperty(String name) {
        return props.getProperty(name);
    }

    public void removeProperty(String name) {
        if (props.containsKey(name)) {
            dirty = true;
            props.remove(name);
         }
     }
    
    public void removeAllProperties() {
        if (!props.isEmpty()) {
            dirty = true;
            props.clear();
        }
    }

    public void flush() {
        if (!dirty) {
            return;
        }
        try (FileOutputStream out = new FileOutputStream(SynchronizerUtils.getPropertyFile(file))) {
            props.store(out, "Automatically created by S3 Synchronizer -- DO NOT EDIT");
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
        dirty = false;
    }
}
