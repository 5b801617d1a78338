package com.ixnovex.imageserver.metadata;

import com.ixnovex.image.ImageInfo;
import com.ixnovex.image.UnknownImageTypeException;
import com.ixnovex.image.metadata.IM_Directory;
import com.ixnovex.image.metadata.IM_TagInfo;
import com.ixnovex.image.metadata.ImageMetadata;
import com.ixnovex.image.metadata.search.IM_IndexUtil;
import com.ixnovex.image.metadata.values.IM_Value;
import com.ixnovex.image.types.ImageType;

import java.io.File;
import java.io.IOException;
import java.util.Collection;
import java.util.HashSet;
import java.util.LinkedList;

/**
 * An IM_BulkChanges is a list of {@link Change} objects that are applied to
 * image files each discrete Change object.
 */
public final class IM_BulkChanges {

    ////////// public classes /////////////////////////////////////////////////

    public static final class Change {

        /**
         * An enumeration of the types of changes that can be made.
         */
        public enum Type {
            /**
             * Add a value if not already present;
             * if the field does not exist, the field is created.
             */
            ADD,

            /**
             * Remove a value if present;
             * if the field does not exist, nothing is done.
             */
            REMOVE,

            /**
             * Replace the current value.
             * If the field does not exist, the field is created.
             * If the field has multiple values, they are collapsed to a single
             * value.
             */
            REPLACE
        }

        /**
         * Construct a {@link Change} object to be applied to a single metadata
         * field.
         *
         * @param fieldName The name of the metadata field to change.
         * @param value The new value to either
         * {@linkplain Type#ADD add}, {@linkplain Type#REMOVE remove}, or
         * {@linkplain Type#REPLACE replace} depending on the <code>type</code>.
         * @param type The kind of change to make.
         */
        public Change( String fieldName, String value, Type type ) {
            m_type = type;
            m_fieldName = fieldName;
            m_value = value;
        }

        public boolean equals( Object o ) {
            if ( !(o instanceof Change) )
                return false;
            Change c = (Change)o;
            return  m_fieldName.equals( c.m_fieldName ) &&
                    m_value.equals( c.m_value ) &&
                    m_type == c.m_type;
        }

        /**
         * Get the name of the metadata field to change.
         */
        public String getFieldName() {
            return m_fieldName;
        }

        /**
         * Get the kind of change to make.
         */
        public Type getType() {
            return m_type;
        }

        /**
         * Get the new value.
         */
        public String getValue() {
            return m_value;
        }

        public int hashCode() {
            return m_fieldName.hashCode() ^ m_value.hashCode() ^ m_type.hashCode();
        }

        ////////// private ////////////////////////////////////////////////////

        private final String m_fieldName;
        private final Type m_type;
        private final String m_value;
    }

    ////////// public methods /////////////////////////////////////////////////

    /**
     * Add a {@link Change} to the list of changes to make.
     *
     * @param change The {@link Change} to add.
     */
    public void addChange( Change change ) {
        m_changes.add( change );
    }

    /**
     * Add an image <code>file</code>.  The contents of that file will have all
     * the {@linkplain #addChange(Change) changes} applied.
     *
     * @param file The image {@link java.io.File} to change.
     */
    public void addFile( File file ) {
        m_imageFiles.add( file );
    }

    /**
     * Apply all the {@linkplain #addChange(Change) changes} to all the
     * {@link #addFile(java.io.File)}.
     *
     * @throws IOException if any I/O error occurs.
     * @throws IllegalArgumentException if an unknown metadata field is referenced.
     */
    public void apply() throws IOException {
        for ( File file : m_imageFiles ) try {
            ImageInfo imageInfo = ImageInfo.getInstanceFor( file );
            ImageType imageType = imageInfo.getImageType();
            ImageMetadata metadata = imageInfo.getMetadata();

            boolean edited = false;
            nextChange: for ( Change change : m_changes ) {
                String fieldName        = change.getFieldName();
                Change.Type changeType  = change.getType();

                String badFieldMsg = '"' + fieldName + "\": invalid field";

                IM_Directory dir = IM_IndexUtil.getDirectoryFrom( fieldName );
                if ( dir == null )
                    throw new IllegalArgumentException( badFieldMsg );

                String tagName = IM_IndexUtil.getTagNameFrom( fieldName );
                if ( tagName == null )
                    throw new IllegalArgumentException( badFieldMsg );

                IM_TagInfo tagInfo = dir.getTagInfoFor( tagName );
                if ( tagInfo == null )
                    throw new IllegalArgumentException( badFieldMsg );

                boolean create = changeType != Change.Type.REMOVE;
                dir = metadata.getDirectoryFor( dir.getClass(), create );
                if ( dir == null )
                    continue;
                int tagID = tagInfo.getID();
                IM_Value value = dir.getValue( tagID );
                if ( value == null ) {
                    if ( !create )
                        continue;
                    value = tagInfo.getType().newValue();
                    dir.putValue( tagID, value );
                }

                String changeValue = change.getValue();
                switch ( changeType ) {
                    case ADD:
                        if ( !value.isEmpty() ) for ( String s : value.getValues() ) {
                            if ( s.equals( changeValue ) )
                                continue nextChange;
                        }
                        value.appendValue( changeValue );
                        edited = true;
                        break;
                    case REMOVE:
                        if ( value.removeValue( changeValue ) )
                            edited = true;
                        break;
                    case REPLACE:
                        value.setValues( changeValue );
                        edited = true;
                        break;
                } // switch
            } // nextChange
            if ( edited ) {
                metadata.prepForExport( imageType, false );
                imageInfo.setMetadata( metadata );
                imageType.writeMetadata( imageInfo );
            }
        }
        catch ( UnknownImageTypeException e ) {
            // ignore -- not an image we process.
        }
    }

    ////////// private ////////////////////////////////////////////////////////

    private final Collection<Change> m_changes = new LinkedList<Change>();
    private final Collection<File> m_imageFiles = new HashSet<File>();
}
/* vim:set et sw=4 ts=4: */
